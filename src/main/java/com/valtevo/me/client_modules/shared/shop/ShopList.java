/*
 * Holds one shop list: its name, count, icon and snippet, its subcategory lists, and its channels
 * kept in three orderings indexed by the sorting byte (0 popularity, 1 age, 2 lexicographic).
 * ShopJob.process passes each server response to doProcess, which updates the basic fields,
 * replaces the categories and appends only channels not yet held to each ordering the response
 * carries. Further pages come from ShopListPageJob through processPageResponse, which appends the
 * same way. serialize and deserialize write and read the fields in one fixed order, so the two
 * must change together.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.Sorter;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.content_core.ICoreSerialisable;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;
import com.valtevo.me.client_modules.shared.gui.shop.IShopListElement;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ShopList extends AShopListElement implements IShopList, ICoreSerialisable {
	
	/**
	 * Shared empty arrays, so categories and every channel slot have a length before the first
	 * load and no null checks are needed.
	 */
	private static IShopList[] shopListArrayDummy = new IShopList[0];
	private static IShopChannel[] shopChannelArrayDummy = new IShopChannel[0];

	/**
	 * Index is the sorting byte, so processChannelUpdates merges "channels-pop" into channels[0],
	 * "channels-age" into channels[1] and "channels-lex" into channels[2].
	 */
	protected static String[] SORTING_JSON_KEYS = new String[3];
	static{
		SORTING_JSON_KEYS[1] = "channels-age";
		SORTING_JSON_KEYS[0] = "channels-pop";
		SORTING_JSON_KEYS[2] = "channels-lex";
	}
	
	private final ShopController shopController;
	
	protected String publisherString = "";
	protected String snippet = "";
	protected IShopList[] categories = ShopList.shopListArrayDummy;
	protected int startRequestSize = ClientShopConstants.CHANNEL_PAGE_SIZE_START;
	protected int channelCount = -1;
	/**
	 * Any sorting byte used to index this must be 0 to 2, or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected IShopChannel[][] channels;
	{
		this.channels = new IShopChannel[3][];
		this.channels[1] = ShopList.shopChannelArrayDummy;
		this.channels[0] = ShopList.shopChannelArrayDummy;
		this.channels[2] = ShopList.shopChannelArrayDummy;
	}
	
	/**
	 * Written only by getChannels(byte); read by getChannels() and getCurrentSorting().
	 */
	protected byte lastSorting = 0;
	
	private static com.valtevo.me.client_modules.shared.Sorter.IComparator lexicographicSorter;
	static{
		lexicographicSorter = new com.valtevo.me.client_modules.shared.Sorter.IComparator() {
			// Returns only the sign of String.compareTo, so "Alpha" against "Beta" gives -1.
			public byte aLargerB(Object a, Object b) {
				final int compare = ((IShopListElement)a).getName().compareTo(((IShopListElement)b).getName());
				return (byte)(compare == 0 ? 0 : (compare < 0) ? -1 : 1);
			};
		};
	}
	private static com.valtevo.me.client_modules.shared.Sorter.IComparator popularitySorter;
	static
	{
		popularitySorter = new com.valtevo.me.client_modules.shared.Sorter.IComparator(){
			public byte aLargerB(Object a, Object b){
				byte result = 1;
				// Orders by job type first; popularity is compared only when both are channels,
				// and other equal types count as equal.
				final byte typeDifference = (byte)(((IShopJob)a).getJobType()-((IShopJob)b).getJobType());
				
				if (typeDifference > 0){
					result = 1;
				}
				else if (typeDifference < 0){
					result = -1;
				}
				else if (((IShopJob)a).getJobType() == ClientShopConstants.JOB_TYPE_CHANNEL) {
					final float difference = ((ShopChannel)a).getPopularity() - ((ShopChannel)b).getPopularity();
					// Reduces the float difference to a sign, so popularity 3.5 against 2.0 gives
					// 1.
					result = (byte)(difference == 0 ? 0 : (difference > 0) ? 1 : -1);
				} else{
					result = 0;
				}
				return result;
			}
		};
	}
	
	// age | youngest
	private static com.valtevo.me.client_modules.shared.Sorter.IComparator ageSorter;
	static
	{
		ageSorter = new com.valtevo.me.client_modules.shared.Sorter.IComparator(){
			public byte aLargerB(Object a, Object b){
				final byte typeDifference = (byte)(((IShopJob)a).getJobType()-((IShopJob)b).getJobType());
				int result = typeDifference > 0 ? 1 : typeDifference < 0 ? -1 : 0;
				if (result == 0){
					final long timeDifference = ((AShopListElement)a).getTimeStamp() - ((AShopListElement)b).getTimeStamp();
					// The sign is inverted, so the newer element counts as smaller: timestamps
					// 2000 against 1000 give a difference of 1000 and a result of -1.
					result = timeDifference > 0 ? -1 : (timeDifference < 0) ? 1 : 0;
				}
				return (byte)result;
			}
		};
	}	
	

	/**
	 * Creates a list with the placeholder ID -100 - use extreme care !
	 * @param sc the shop controller
	 */
	protected ShopList(ShopController sc){
		this(-100, sc);
	}
	
	/**
	 * ID must be set before setBasicUrl, because buildUrl embeds it in the URL.
	 */
	public ShopList(long ID, ShopController sc) {
		super(sc);
		this.ID = ID;
		this.shopController = sc;
		this.setBasicUrl(buildUrl());
		sc.cashMe(this);
	}
	
	protected String buildUrl() {
		// For ID 42 this ends in "?id=42", which is why every later parameter is appended with
		// '&'.
		return StringProvider.instance().getURL(IStringProvider.URL_INTERN_SHOP_LIST) + "?id=" + this.ID;
	}

	public IShopList[] getCategories() {
		synchronized (this) {
			return this.categories;
		}
	}

	public IShopChannel[] getChannels() {		
		synchronized (this) {
			return this.channels[this.lastSorting];
		}
	}
	
	public IShopChannel[] getChannels(byte sorting) {
		synchronized (this) {
			// Besides reading, this records the sorting, so later calls to getChannels() return
			// the same ordering.
			this.lastSorting = sorting;
			return this.channels[this.lastSorting];
		}
	}
	
	/**
	 * Sorts one Vector of the given channels in turn, each time with lexicographic order as the
	 * second comparator, and copies each result into a new array, so the three slots hold the same
	 * channels in different orders.
	 */
	public void setChannels(ShopChannel[] nuElements){
		int l = nuElements.length;
		Vector nuChannelVector = new Vector(l);
		for (int i=0; i < l; i++){
			nuChannelVector.addElement(nuElements[i]);
		}

		// Sort according to popularity
		Sorter.bubbleSort(nuChannelVector, new com.valtevo.me.client_modules.shared.Sorter.IComparator[] { ShopList.popularitySorter, ShopList.lexicographicSorter });
		ShopChannel[] nuPopArray = new ShopChannel[l];
		for (int i=0; i < l; i++){
			nuPopArray[i] = (ShopChannel)nuChannelVector.elementAt(i);
		}
		this.channels[0] = nuPopArray;
		
		// Sort according to age	
		Sorter.bubbleSort(nuChannelVector, new com.valtevo.me.client_modules.shared.Sorter.IComparator[] { ShopList.ageSorter, ShopList.lexicographicSorter});
		ShopChannel[] nuAgeArray = new ShopChannel[l];
		for (int i=0; i < l; i++){
			nuAgeArray[i] = (ShopChannel)nuChannelVector.elementAt(i);
		}
		this.channels[1] = nuAgeArray;
		
		// sort lexicographically
		if (DefaultOptions.USE_LEXICOGRAPHIC_SHOP_CHANNEL_SORTING){
			Sorter.bubbleSort(nuChannelVector, new com.valtevo.me.client_modules.shared.Sorter.IComparator[] { ShopList.lexicographicSorter});
			ShopChannel[] nuLexArray = new ShopChannel[l];
			for (int i=0; i < l; i++){
				nuLexArray[i] = (ShopChannel)nuChannelVector.elementAt(i);
			}
			this.channels[2] = nuLexArray;
		}
		
		// Replaces the server's count with the length given here, so hasMoreElements reports false
		// for every sorting filled by this call.
		this.channelCount = nuElements.length;
		
		notifyContentChanged();
	}
	
	public boolean isUserSortable(){
		// Before any load channelCount is -1, so a list is sortable only once it is known to hold
		// two or more channels.
		return this.channelCount > 1;
	}
	
	public void setCategories(ShopList[] nuCategories){
		this.categories = nuCategories;
	}
	
	/**
	 * For startRequestSize 20 with lexicographic sorting on, this appends
	 * "&offset=0&quantity=20&sortng=0,1,2"; completeUrlForProcessing returns null when no
	 * controller or no valid nonce is available.
	 */
	public String createProcessUrl(){
		StringBuffer urlBuilder = new StringBuffer(this.getBasicUrl());
		urlBuilder.append('&').append("offset").append('=').append('0');
		urlBuilder.append('&').append("quantity").append('=').append(this.startRequestSize);
		urlBuilder.append('&').append("sortng").append('=').append(0).append(',').append(1);
		if (DefaultOptions.USE_LEXICOGRAPHIC_SHOP_CHANNEL_SORTING){
			urlBuilder.append(',').append(2);
		}
		return this.completeUrlForProcessing(urlBuilder.toString(), true, true);
	}

	public boolean hasMoreElements(byte sorting) {		
		// A negative count means not yet loaded and counts as more to fetch; with a count of 60
		// and 25 channels loaded in that sorting, this returns true.
		return (this.channelCount < 0) || (this.channels[sorting].length < this.channelCount);
	}
	
	public boolean doProcess(ShopWorker worker, JSONObject update, boolean nuPosition) throws JSONException {
			
		boolean result;
		
		// A missing "resp-succ" key counts as success; only an explicit false fails.
		if (update.has("resp-succ") && !update.getBoolean("resp-succ")){
			if (CoreLog.canLogV()){
				CoreLog.v("[ShopList] server answered with response==false for requested list: "+this.name+"("+this.ID+")");
			}
			result = false;
		}
		else {
	
			this.processBasicJSON(update);

			// After a position change, every channel ordering and the categories are emptied
			// before merging, so entries from the old position do not stay; if the response has no
			// "categories", the list is left with none.
			if (nuPosition) {
				this.categories = ShopList.shopListArrayDummy;
				for (byte i=0; i <= 2; i++){
					this.channels[i] = ShopList.shopChannelArrayDummy;
				}
			}
			
			this.processSubCategories(update);
			this.processChannelUpdates(update);
			
			this.notifyContentChanged();
			
			result = true;
		}
		
		return result;
	}

	/**
	 * Used for page responses: it neither resets nor touches the categories, it only updates the
	 * basic fields and appends channels.
	 */
	protected void processPageResponse(JSONObject update) throws JSONException {
		this.processBasicJSON(update);
		this.processChannelUpdates(update);
		
		this.notifyContentChanged();
	}

	protected void processChannelUpdates(JSONObject update) throws JSONException {
		Vector nuChannels = new Vector();
		// The same Vector is reused for each sorting; collectNewChannels empties it first, so a
		// key that is absent leaves its ordering unchanged.
		for (byte i=0; i < 3; i++){
			if (update.has(SORTING_JSON_KEYS[i])){
				JSONArray channelsArray = update.getJSONArray(SORTING_JSON_KEYS[i]);
				this.collectNewChannels(channelsArray, this.channels[i], nuChannels);
				this.appendToChannels(nuChannels, i);
			}
		}
	}

	/**
	 * Copies into a new array rather than growing the old one: 25 old channels plus 10 new give a
	 * 35-element array with the new ones at the end in response order.
	 */
	private void appendToChannels(Vector nuChannels, byte sorting) {
		final IShopChannel[] oldArray = this.channels[sorting];
		final int oldLength = oldArray.length;
		final int addLength = nuChannels.size();
		IShopChannel[] nuArray = new IShopChannel[oldLength + addLength];
		int i;
		for (i=0; i < oldLength; i++){
			nuArray[i] = oldArray[i];
		}
		int insertIndex = oldLength;
		for (i=0; i < addLength; i++){
			nuArray[insertIndex] = (IShopChannel)nuChannels.elementAt(i);
			insertIndex++;
		}
		this.channels[sorting] = nuArray;
	}

	private void collectNewChannels(JSONArray channelsArray, IShopChannel[] oldChannels, Vector response) throws JSONException {
		int i, j, l, oldCount;
		JSONObject currentJSON; long ID; ShopChannel currentChannel; boolean found;
		response.removeAllElements();
		l = channelsArray.length();
		oldCount = oldChannels.length;
		for (i=0; i < l; i++){
			currentJSON = channelsArray.getJSONObject(i);
			ID = currentJSON.getLong("chan-id");
			// collect
			currentChannel = this.shopController.getCachedChannel(ID);
			// Channels are shared through the controller cache by "chan-id"; a new ShopChannel is
			// built from name and icon only when none is cached.
			if (currentChannel == null){
				currentChannel = new ShopChannel(this.shopController, ID, currentJSON.getString("chan-name"), currentJSON.getString("chan-icon-url"));
			}
			// Runs before the duplicate check, so channels already held are still refreshed from
			// the response.
			currentChannel.processBasicJSON(currentJSON, true);
			found = false;
			// The check runs only against the array as it was before this response, not against
			// entries collected earlier in the same response.
			for (j=0; j < oldCount; j++){
				if (oldChannels[j].getID() == ID){
					found = true;
					break;
				}
			}
			if (!found){
				response.addElement(currentChannel);
			}
			
		}
	}
	

	private void processSubCategories(JSONObject update) throws JSONException {
		if (update.has("categories")){
			JSONArray lists = update.getJSONArray("categories");
			int l = lists.length();
			IShopList[] nuCategories = new IShopList[l];
			for (int i=0; i < l; i++){
				JSONObject currentJSON = lists.getJSONObject(i);
				long ID = currentJSON.getLong("list-id");
				ShopList currentList = this.shopController.getCachedList(ID);
				if (currentList == null){
					currentList = new ShopList(ID, this.shopController);
				}
				currentList.processBasicJSON(currentJSON);
				nuCategories[i] = currentList;
			}
			// The whole categories array is replaced, so a list missing from the response drops
			// out.
			this.categories = nuCategories;
		}
	}

	private void processBasicJSON(JSONObject currentJSON) throws JSONException {
		// A missing or empty "list-name" keeps the current name.
		String nuName = currentJSON.optString("list-name", this.name);
		if ((nuName != null) && (nuName.length() > 0)){
			this.name = nuName;
		}

		// A missing "list-elmnt-count" sets the count to 0, which makes hasMoreElements false for
		// every sorting.
		this.channelCount = currentJSON.optInt("list-elmnt-count", 0);
		this.iconUrl = currentJSON.optString("list-icon-url", this.iconUrl);
		if (currentJSON.has("list-elmnt-snpt")){
			this.snippet = currentJSON.optString("list-elmnt-snpt",this.snippet);
		}
	}

	public long getValidityTime() {
		// tryLoadingNow treats data younger than this as up to date.
		return 60 * 1000; // 60 seconds
	}

	public byte getCurrentSorting() {
		return this.lastSorting;
	}
	
	protected void setName(String nuTmpName) {
		this.name = nuTmpName;
		this.notifyContentChanged();
	}

	protected boolean shouldTryLoading() {
		// Always true, so whether a reload happens is left to the validity time, the position and
		// the trial count in tryLoadingNow.
		return true;
	}

	public String getSnippet() {
		return snippet;
	}

	public byte getJobType() {
		return ClientShopConstants.JOB_TYPE_LIST;
	}

	/**
	 * Creates a page job loading the next channels of this list for the given sorting
	 * @return a pageJob
	 */
	public ShopListPageJob createPageJob(byte sorting) {
		return new ShopListPageJob(this.shopController, this, sorting);
	}

	public void deserialize(CoreSerialisor s) throws IOException {
		super.deserialize(s);
		// Rebuilds the URL from the ID as it stands after super.deserialize.
		this.setBasicUrl(this.buildUrl());
		DataInputStream inputStream = s.getIn();
		this.publisherString = Util.readShortLenString(inputStream);
		this.snippet = Util.readShortLenString(inputStream);

		int categorieCount = Util.readShort(inputStream);
		IShopList[] nuCats = new IShopList[categorieCount];
		for (int i=0;i<categorieCount;i++){
			// Each category starts as a placeholder list with ID -100 and is then filled from the
			// stream.
			nuCats[i] = new ShopList(this.shopController);
			nuCats[i].deserialize(s);
		}
		this.categories = nuCats;
		
		for (byte sorting = 0; sorting < 3; sorting++){
			// channelCount and lastSorting are not part of the stream, so a restored list keeps
			// channelCount at -1 until the server answers again.
			short chanCount = Util.readShort(inputStream);
			IShopChannel[] nuArray = new IShopChannel[chanCount];
			for (int i=0;i<chanCount;i++){
				nuArray[i] = new ShopChannel(this.shopController);
				nuArray[i].deserialize(s);
			}
			this.channels[sorting] = nuArray;
		}
		
	}

	public int getStartRequestSize() {
		return startRequestSize;
	}

	public void setStartRequestSize(int startRequestSize) {
		this.startRequestSize = startRequestSize;
	}

	public void serialize(CoreSerialisor s) throws IOException {
		super.serialize(s);
		DataOutputStream outputStream = s.getOut();
		Util.writeShortLenString(outputStream, this.publisherString);
		Util.writeShortLenString(outputStream, this.snippet);
		
		// Lengths are written as short, so counts above 32767 do not read back correctly.
		short l = (short)this.categories.length;
		Util.writeShort(outputStream, l);
		int i=0;
		for (i=0; i<l; i++){
			this.categories[i].serialize(s);
		}
		
		for (byte sorting = 0; sorting < 3; sorting++){
			IShopChannel[] currentArray = this.channels[sorting];
			short chanLength=(short)currentArray.length;
			Util.writeShort(outputStream, chanLength);
			for (i=0; i < chanLength; i++){
				currentArray[i].serialize(s);
			}
		}
		
	}
	
	/**
	 * Prints as "name(ID)"; the log in doProcess and ShopListPageJob.toString build on this form.
	 */
	public String toString() {
		return "" + this.name + "(" +this.ID+")";
	}
}
