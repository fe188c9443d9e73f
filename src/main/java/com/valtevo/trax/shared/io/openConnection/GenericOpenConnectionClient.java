package com.valtevo.trax.shared.io.openConnection;

import com.valtevo.trax.shared.compression.ZInputStream;
import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.PlatformDependentIO;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 * the client for an open connection, able to easily
 * read and write with it.
 *
 * you can provide an OpenConnectionMaintainer, which
 * will be able to reconnect if the connection
 * to the server is lost
 */
public class GenericOpenConnectionClient implements PDUSender {
	/**
	 * providing piggy backed data every minute at least ensures that it does not starve in queue
	 */
	private static final long PIGGY_BACK_FLUSH_FORCE_INTERVALL_MILLIS = 60000;
	
	private byte[] readBuffer = new byte[512];			
	private byte[] compressedBuffer = new byte[128000];				
	
	/**
	 * the actual connection
	 */
	private Connection con;
	
	/**
	 * listener to registered for PDU received callbacks
	 */
	private OpenConnectionListener listener;
	/**
	 * maintainer needs to be provided for reconnection
	 */
	private OpenConnectionMaintainer maintainer;
	/**
	 * used for external critical point access notification
	 * i.e.: sign on events
	 */
	private ConnectionHook connectionHook;
	
	
	/**
	 * the reader currently in charge of the connection
	 */
	private Reader currentReader; 
	
	/**
	 * provider for piggy back data. 
	 */
	private IPiggyBackedPDUProvider piggyBackedPduProvider;
	
	/**
	 * reconnection config present if the connection to the server must be maintained 
	 */
	private ReconnectionConfig reconnectionConfig;
	/**
	 * configuration protocol type
	 * 
	 */
	private byte protocolMode = 0;

	/**
	 * buffer used for writing PDUs
	 */
	private ByteArrayOutputStream buff = new ByteArrayOutputStream(); 
	
	/**
	 * connection status flag, do not read directly
	 */
	private boolean connected = false;
	
	/**
	 * the whole system won't reconnect if this is set to true
	 */
	private boolean killed = false;
	
	/**
	 * out wrapper
	 */
	private DataOutputStream dout = new DataOutputStream(buff);
	
	/**
	 * will be present if the connection is maintainable
	 */
	private ReconnectionStatus reconnectionStatus = null;


	/**
	 * which executor we will use for our jobs
	 */
	private ThreadExecutor connectionExecutor;

	/**
	 * used to determine if ping period update must be performed
	 */
	private int lastPingPeriod = -1;

	/**
	 * used for unzipping
	 */
	private ByteArrayOutputStream bos = new ByteArrayOutputStream(256000);

	/**
	 * set when the server issued a relocate, so that the reader reconnects immediately
	 */
	private boolean relocateFlag = false;

	/**
	 * creates a client over an already open connection
	 * @param onlyConnection
	 * @param config
	 * @param connectionExecutor
	 */
	public GenericOpenConnectionClient(OpenConnectionListener toListen, Connection onlyConnection, ConnectionConfig config, ThreadExecutor connectionExecutor, byte protocolMode ) {
		this.protocolMode = protocolMode;
		this.connectionExecutor = connectionExecutor;
		this.listener = toListen;
		this.con = onlyConnection;
		connectionStatus = new ConnectionStatus(config);
	}

	/**
	 * whether to reconnect immediately after the next connection loss
	 */
	private boolean immediateReconnect = false;
	
	/**
	 * used to set it on for the next 
	 * connection loss
	 * 
	 * @param immediateReconnect
	 */
	public void setImmediateReconnect(boolean immediateReconnect) {
		this.immediateReconnect = immediateReconnect;
	}
	
	 /**
	 * creates a reconnectable client whose connections are opened by the maintainer
	 * 
	 * @param toListen
	 * @param maintainer
	 * @param config
	 * @param reconnectionExecutor
	 */
	public GenericOpenConnectionClient(OpenConnectionListener toListen, OpenConnectionMaintainer maintainer, ReconnectionConfig config, ThreadExecutor reconnectionExecutor, byte protocolMode ) {
		this.protocolMode = protocolMode;
		this.connectionExecutor = reconnectionExecutor;
		this.listener = toListen;
		this.maintainer = maintainer;
		this.reconnectionConfig = config;
		if (config instanceof AdaptivePingReconnectionConfig) {
			connectionStatus = reconnectionStatus = new AdaptivePingReconnectionStatus((AdaptivePingReconnectionConfig)config);
		} else{
			connectionStatus = reconnectionStatus = new ReconnectionStatus(config);
			lastPingPeriod = connectionStatus.getCurrentPingPeriod(); 
		}
	}

	/**
	 * high level api to send a PDU over this connection
	 */
	public void sendPDU(byte[] tps) {
		sendPDU(tps,Constants.NO_PING,false);
		
		connectionStatus.messageSent();
	}
	
   
    public static void writePDU(byte[] tps, byte ping, DataOutputStream dout, byte protocolMode) throws IOException {
       
    	// write
    	if (protocolMode == Constants.PROTOCOL_MODE_INJECTED_HTTP) {
    		int length = 1; // message type
			if (ping == Constants.NO_PING) {
				length += 4; // no ping, so we add the length of the byte[] field
				if (tps != null)
					length += tps.length;
			}
    		Util.writeNextHttpChunkSize(length, dout);
    	}
    	    	
    	Util.writeByte(dout, ping);

		if (ping == Constants.NO_PING) {
			Util.writeBytes(dout, tps);
		}

		if (protocolMode == Constants.PROTOCOL_MODE_INJECTED_HTTP)
			Util.writeHttpChunkClose(dout);
    }

    /**
	 * writes a PDU to the connection
	 * 
	 * if this method fails, the underlying connection will be
	 * closed.
	 * 
	 * @param pdu
	 * @param ping
	 */
	private synchronized void sendPDU(byte[] pdu, byte ping, boolean inThreadOfReader) {
		 try {
			 if (isConnected()) {
				 PlatformDependentIO.reset(buff);
				 writePDU(pdu, ping, dout, protocolMode);
				 
				 byte[] data = buff.toByteArray();
				 OutputStream out = con.getOutputStream();
				 out.write(data);
				 out.flush();
				 
				 if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST)) 					 
					 TraXLog.log(TraXLog.LOG_LEVEL_FINEST,"[GenericOpenConnectionClient] PDU sent over network, type: " + ping);
				 
				 if (ping == Constants.NO_PING && TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST)) {
  					 TraXLog.log(TraXLog.LOG_LEVEL_FINEST,"[GenericOpenConnectionClient] NO_PING PDU sent over network, type: " + pdu[0]);
				 }
			 }
		 } catch (Throwable t) {
			 if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) 
				 TraXLog.log(TraXLog.LOG_LEVEL_WARNING,"[GenericOpenConnectionClient] Exception while sending PDU, closing connection.", t);
			 
			 closeConnection(inThreadOfReader);
		 }
	}
	
	/**
	 * starts reading on this client's connection
	 */
	public void start() {
		dispatchReader();
	}
	
	/**
	 * uses the listener thread executor to execute the thread that will read all the 
	 * waiting data from the socket
	 *
	 */
	private void dispatchReader() {
	    connectionExecutor.execute(new Reader(this)); 
	}
	
	/**
	 * specifies if this instance has a reconnection status
	 * @return true if this instance has reconnection status
	 */
	private boolean isReconnector() {
		return reconnectionStatus != null;
	}
	
	/**
	 * stops this client; it will close the current
	 * connection and won't attempt to reconnect
	 *
	 */
	public void die() {
		killed=true;
		closeConnection(false);
	}
	
	/**
	 * closes the underlying connection and marks this client as disconnected
	 *
	 */
	private synchronized void closeConnection(boolean inThreadOfReader) {
		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) 
			TraXLog.log(TraXLog.LOG_LEVEL_FINER,"[GenericOpenConnectionClient] closeConnetion called. inThreadOfReader: " + inThreadOfReader);
		
		if (con != null) {
		    con.close();
			con = null;
		}
		
		setConnected(false, inThreadOfReader);
		
		
	}
	
	/**
	 * set the connected flag and notifies the listener about the change
	 * 
	 */
	private synchronized void setConnected(boolean how,boolean inThreadOfReader) {
		if (how) {
			if (!connected) {
				connected = true;
				listener.connected(this);
				
				// sending the enable-compression pdu (it carries no data)
				sendPDU(null, Constants.PING_ENABLE_COMPRESSION, false);
			}
		} else {
			if (connected) {
				connected = false;
				listener.disconnected(this);
				connectionStatus.connectionWasLost();
				lastPingPeriod = -1;
				if (!killed) {
				    if (isReconnector() && !inThreadOfReader)
				        dispatchReader();
				}
			}
		}
	}
	
	/**
	 * @return whether this instance connection is up or not   
	 */
	public boolean isConnected() {
		return connected;
	}


	/**
	 * sets the hook used to control critical points of
	 * this connection. Useful if some outgoing traffic is needed
	 * exactly when the connection has been established and 
	 * communication is possible
	 * 
	 * @param connectionHook
	 */
	public void setConnectionHook(ConnectionHook connectionHook) {
		this.connectionHook = connectionHook;
	}
	
	/**
	 * the connection status tracker
	 */
	private ConnectionStatus connectionStatus;
	
	

	public boolean isAlive() {
		return !killed && connectionStatus.serverIsAlive() ;
	}

	
	public void keepAlive() {
		if (connected) {
			if (isAlive()) 
				ping();
			else
				if (!killed)
					closeConnection(false);
		}
	}
	
	public void ping() {
		boolean connected = !killed && isConnected();
		boolean firstPing = lastPingPeriod == -1;
		boolean mustSendData = firstPing || mustSendPiggyBackedNow();
		
		boolean mustPingOrSend = connectionStatus.ping()  || mustSendData ;
		
		boolean newPingPeriod = connectionStatus.getCurrentPingPeriod() != lastPingPeriod;  
				
		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST)) 
		TraXLog.log(TraXLog.LOG_LEVEL_FINEST, "[GenericOpenConnectionClient] ping period update"
				+ " \nfirst: " + firstPing
				+ "\nmustSendPiggy: " + mustSendPiggyBackedNow()
				+ "\nping: " + connectionStatus.ping()
				+ "\nperiod: " + connectionStatus.getCurrentPingPeriod());
		
		if (connected && mustPingOrSend) {
			connectionStatus.pingSent();
			if (!connectionStatus.isCurrentlyReceivingData()) {
				if (newPingPeriod || canSendPiggyBacked()) {
					lastPingPeriod = connectionStatus.getCurrentPingPeriod();
					try {
						if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE))
							TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[GenericOpenConnectionClient] sending ping period update " + connectionStatus.getCurrentPingPeriod() + "first ping: " + firstPing + " can send piggy: " + canSendPiggyBacked() + " must send piggy: " + mustSendData);
						sendPingUpdateWithPiggyBackedData();
					} catch (IOException e) {
						if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) TraXLog.log(TraXLog.LOG_LEVEL_WARNING,"[GenericOpenConnectionClient] Error sending ping period update",e);
						sendPDU(null, Constants.PING_ACK_REQUEST, false);
					}
				} else 
					sendPDU(null, Constants.PING_ACK_REQUEST, false);
			} else {
				sendPDU(null,Constants.PING_NO_ACK,false);
				connectionStatus.pingReceived();
			}
		}
	}
	
	/**
	 * sets the ping period for the next communication, sending it to the peer
	 * @throws IOException
	 */
	public void sendPingUpdateWithPiggyBackedData() throws IOException {
		sendPDU(periodUpdateWithPiggyBackedData());
	}
	
	/**
	 * indicates whether the piggy back data is pending for too long
	 * @return whether the piggy back data is pending for too long
	 */
	private boolean mustSendPiggyBackedNow() {
		// if piggyBackedPduProvider is null, this will always return false
		// but if the flush is not overdue, this will return false as well
		return piggyBackedPduProvider != null && System.currentTimeMillis() - PIGGY_BACK_FLUSH_FORCE_INTERVALL_MILLIS > piggyBackedPduProvider.getOldestDataAge();
	}

	/**
	 * indicates whether a pdu can be piggy backed
	 * @return whether a pdu can be piggy backed
	 */
	private boolean canSendPiggyBacked() {
		return piggyBackedPduProvider != null && piggyBackedPduProvider.hasData();
	}

	private byte[] periodUpdateWithPiggyBackedData() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);

		Util.writeByte(out, Constants.TYPE_PING_ACK_REQUEST_WITH_PERIOD_UPDATE);
		Util.writeInt(out, connectionStatus.getCurrentPingPeriod());
		
		if (canSendPiggyBacked()) {
			out.write(piggyBackedPduProvider.getPDUType());
			byte[] data = piggyBackedPduProvider.getAndCleanData();
			out.write(data);
		} 
		
		out.close();
		
		return bout.toByteArray();
	}
	
	/**
	 * reference to the internal reconnection config
	 * use it to modify reconnection configuration
	 * will return null if not present
	 */
	public ReconnectionConfig getReconnectionConfig() {
		return reconnectionConfig;
	}
	
	/**
	 * the actual thread doing reading. this way we can have
	 * one reader per connection and still use "pooled threads"
	 * 
	 */
	private class Reader implements Runnable {
		private final GenericOpenConnectionClient owner = GenericOpenConnectionClient.this;
		
		private GenericOpenConnectionClient outer;
		private DataInputStream din;
		
		public Reader(GenericOpenConnectionClient outer) {
			this.outer = outer;
			owner.currentReader = this;
		}

		private boolean readerIsCurrent() {
			return !owner.killed && owner.currentReader == this;
		}
		
		private boolean readerIsCurrentAndConnected() {
			return owner.isConnected() && readerIsCurrent();
		}
		
		private void tryReconnect() {
			try{
				if (owner.connectionHook != null) {
					owner.connectionHook.beforeConnection();
					if (owner.killed || !readerIsCurrent())  return;
				}
				
				boolean createIn = false;
				if (owner.isReconnector()) {
					if (!owner.maintainer.isImpossibleToConnect()) {
						owner.con = owner.maintainer.reOpenConnection(outer, owner.protocolMode);
						
						if (owner.con == null) {
							owner.reconnectionStatus.addProblem();
						} else {
							owner.reconnectionStatus.addSuccess();
							owner.setConnected(true, true);
							createIn = true;
						}
					} else {
						owner.con = null;
					}
				} else {
					owner.setConnected(true, true);
					createIn = true;
				}
			
				if (createIn)
					din = new DataInputStream(owner.con.getInputStream());
				
			}catch (Throwable t) {
				if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) TraXLog.log(TraXLog.LOG_LEVEL_WARNING,"[GenericOpenConnectionClient] Exception while reopening connection: " + owner.con, t);
			}
		}
		
		public void run() {
	
			// while this reader is in charge
			while (readerIsCurrent()) {
			    tryReconnect();
				
			    // while I am connected to the socket
				while (readerIsCurrentAndConnected()) {
					try {
					    if (owner.protocolMode == Constants.PROTOCOL_MODE_INJECTED_HTTP)
					    	Util.readNextHttpChunkSize(din);
					    
						byte ping = din.readByte();
						
						if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) 
							TraXLog.log(TraXLog.LOG_LEVEL_FINER,"[GenericOpenConnectionClient] readByte -> " + ping + " as char -> " + (char)ping);
						
						if (readerIsCurrentAndConnected()) {
							if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST)) 
								TraXLog.log(TraXLog.LOG_LEVEL_FINEST,"[GenericOpenConnectionClient] PDU received from network, type: " + ping);
							
							switch(ping) {
							case Constants.PING_ACK_REQUEST :
								owner.sendPDU(null,Constants.PING_ACK_RESPONSE, true);
								break;
							case Constants.PING_ACK_RESPONSE:
								owner.connectionStatus.pingReceived();
								break;
							case Constants.PING_NO_ACK:
								owner.connectionStatus.pingReceived();
								break;
							case Constants.NO_PING: {
								owner.connectionStatus.setCurrentlyReceivingData(true);
								byte[] pdu = Util.readBytes(din);
								
								owner.connectionStatus.messageReceived();
								owner.connectionStatus.setCurrentlyReceivingData(false);

								if (readerIsCurrentAndConnected()) {
									if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST)) 
										TraXLog.log(TraXLog.LOG_LEVEL_FINEST,"[GenericOpenConnectionClient] NO_PING PDU received from network, type: " + pdu[0]);
									
									listener.PDUReceived(pdu,outer);
								}
								
								break;
							}
							case Constants.NO_PING_ZIPPED : {
								owner.connectionStatus.setCurrentlyReceivingData(true);
								int pduzLength = Util.readInt(din);
								compressedBuffer = Util.readBytes(din, pduzLength, compressedBuffer);
								
								owner.connectionStatus.messageReceived();
								owner.connectionStatus.setCurrentlyReceivingData(false);

								
								if (readerIsCurrentAndConnected()) {
									// uncompressing
									ByteArrayInputStream bin = new ByteArrayInputStream(compressedBuffer, 0, pduzLength);
									ZInputStream zin = new ZInputStream( bin );
									owner.bos.reset();
									int l;
									while ((l = zin.read(readBuffer)) > 0 ) 
										owner.bos.write(readBuffer,0,l);
									owner.bos.close();
									byte[] pdu = owner.bos.toByteArray();
									
									if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST)){
										TraXLog.log(TraXLog.LOG_LEVEL_FINEST,"[GenericOpenConnectionClient] NO_PING_ZIPPED PDU received from network, type: " + pdu[0] + " len " + pdu.length + " compressed " + compressedBuffer.length);

									}

									listener.PDUReceived(pdu,outer);
								}
																
								break;
							}
							case Constants.PING_ENABLE_COMPRESSION : 
								// nothing to do
								break;
							case Constants.RELOCATE : {
								String[] hosts = Util.readByteLenByteLenStrings(din);
								owner.listener.relocate(hosts);
								owner.relocateFlag=true;
								owner.closeConnection(true);
								break;
							}
							case Constants.DISCONNECT_AND_LOOKUP: {
								owner.listener.forgetLookupToken();
								owner.closeConnection(true);
								break;
							}
							
							default : {
								if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) TraXLog.log(TraXLog.LOG_LEVEL_WARNING,"[GenericOpenConnectionClient] unrecognized message type: " + ping);
							}
							}
						}
					} catch (Throwable t){
						owner.connectionStatus.setCurrentlyReceivingData(false);
						if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) TraXLog.log(TraXLog.LOG_LEVEL_WARNING,"[GenericOpenConnectionClient] Exception while reading, closing connection " + owner.con,t);
						if (readerIsCurrent())
							owner.closeConnection(true);
					}
				} // end while i am connected
				
				
				if (owner.isReconnector() && readerIsCurrent()) {
					try {
						if (owner.immediateReconnect || owner.relocateFlag) {
							owner.immediateReconnect = false;
							owner.relocateFlag = false;
							if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_INFO)) TraXLog.log(TraXLog.LOG_LEVEL_INFO,"[GenericOpenConnectionClient] Immediate reconnect, as this was either demanded by the caller class or a relocate issued by the server.");
						} else {
							int timeout = owner.reconnectionStatus.getNextReconnectionTimeout();
							if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) 
								TraXLog.log(TraXLog.LOG_LEVEL_FINER,"[GenericOpenConnectionClient] sleeping for " + timeout + " millis before reconnection");
							
							PlatformDependentIO.threadSleep(timeout);
						}
					} catch(Exception e) {
						// an interrupted sleep just leads to the next reconnection attempt
					}
				} else
					break;
				
				// if I get out of the while loop it means that I lost
				// the connection -- if I am a reconnector, I will attempt to 
				// reconnect
			} // end while I can reconnect
			
			
			
		} // end run method
		
	} // end inner Reader class

	public void setPiggyBackedPDUProvider(
			IPiggyBackedPDUProvider piggyBacker) {
		this.piggyBackedPduProvider = piggyBacker;
		
	}

    public void setProtocolMode(byte protocolMode) {
    	this.protocolMode = protocolMode;
    }
}
