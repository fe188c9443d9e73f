/*
 * Lays out a string into lines for a given Paint and set of widths, caches the layout, and draws
 * it on a Canvas. When the widest line is wider than the visible area, the text slides
 * horizontally back and forth. The text, paint, width and line-limit setters null the cached
 * `lines`, and the drawing and query methods rebuild them lazily through recomputeLines. That
 * method tries three layouts in turn: a greedy fill to visibleWidth, a balanced fill to maxWidth,
 * and a truncating fill to maxWidth. The slide follows a cosine of the nanoseconds elapsed since
 * restartTime, which is pushed into the future whenever the text changes or ticking restarts.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Draws a two-dimensional text that can "tick", i.e. move left and right
 * if the area is too small for it. 
 * <p/>
 * Also capable to work as a multiline-text.
 */
public class TickerTextView {
    /**
     * One full out-and-back ticker cycle lasts 3,000,000,000 ns (3 s). Because the last factor is
     * long, the final multiplication is done in long and the 3e9 result does not overflow int.
     */
    private static long DEFAULT_NANOS_PER_PERIOD = 3*1000*1000*1000L;
    /**
     * Pause before sliding starts: 70*20*1000*1000 ns is 1.4 s.
     */
    private static long TICKING_DELAY = 70 * 20 * 1000*1000L; 
    
    private String originalText;
    private Paint lastPaint;
    /** 
     * graphics-visible width 
     */
    private float visibleWidth;
    /** 
     * text-relevant maximal width
     */
    private float maxWidth;
    /**
     * maximum lines
     */
    private int maxLines;
    /**
     * Cached layout that always holds maxLines entries, with unused slots set to "". Null means
     * the layout is stale and must be rebuilt before use.
     */
    private String lines[] = null;
    /**
     * Width of the widest laid-out line. It stays -1 until a layout has been measured.
     */
    private float maxLineWidth = -1;
    /**
     * Measured width of each entry in lines, index for index.
     */
    private float measuredWidths[] = null;
    /**
     * Scratch objects reused on every draw so that no allocations happen per frame.
     */
    private Paint.FontMetrics tmpFontMetrics;
    private Rect tmpClipRect;
    /**
     * System.nanoTime() value before which the ticker is held at its start position.
     */
    private long restartTime;
    
    private long nanosPerPeriod = DEFAULT_NANOS_PER_PERIOD;
    private boolean allowTicking = true;
    /**
     * Result of the most recent paint: whether ticking was both allowed and needed.
     */
    private boolean tickers = true;
    private boolean textTruncated = false;
    
    
    /**
     * Widths start at 0 and no paint is set, so no layout can be built until a paint is supplied
     * through setPaint or one of the paint methods.
     */
    public TickerTextView( String txt ) {
    	maxLines = 500;
    	tmpFontMetrics = new Paint.FontMetrics();
    	tmpClipRect = new Rect();
    	
        originalText = txt;
        restartTime = System.nanoTime() + TICKING_DELAY;
    }
    
    public void setText( String nuText ) {
        // Null always counts as a change. Equal text keeps both the cached layout and the ticker
        // phase.
        if( (nuText==null) || (!nuText.equals(originalText)) ) {
            originalText = nuText;
            lines = null;
            restartTime = System.nanoTime() + TICKING_DELAY;
        }
    }
    
    public void restartTicking() {
        restartTime = System.nanoTime() + TICKING_DELAY;
    }
    
    public void setPaint( Paint nuPaint ) {
        if( !nuPaint.equals(lastPaint) ) {
            lines = null;
        }
        lastPaint = nuPaint;
    }
    
    /**
     * @param xPos horizontal position of the canvas where the text/ticker shall be located 
     * @param yPos upper font border
     */
    public void paint( Canvas c, Paint p, float xPos, float yPos, boolean horizontallyCentered ){
        // A different Paint invalidates both the layout and its widths, and p becomes the paint
        // used for measuring and drawing.
        if( !p.equals(lastPaint) ) {
            lines = null;
            measuredWidths = null;
            lastPaint = p;
        }
        float fontSpacing = p.getFontSpacing();
        
        // get the lines
        String linesCopy[] = lines;
        // recomputeLines returns early and leaves lines null when the text or paint is missing; in
        // that case the loop gives up after four attempts and nothing is drawn. linesCopy holds
        // the array that was built, so the draw loop works on one layout.
        for( int trials = 0; (lines==null) && (trials<4); trials++ ) {
            recomputeLines();
            linesCopy = lines;
        }
        if( lines != null )
        {
        	boolean proceed = true;
            // clipping necessary?
            c.getClipBounds(tmpClipRect);
            c.save();
            if ( !c.clipRect( xPos, yPos, visibleWidth + xPos, tmpClipRect.bottom ) ) {
            	proceed = false;
            	c.restore();
            }

            
            if( proceed ) {
            // paint the text
            yPos -= p.ascent();
            int lines_length = linesCopy.length;
            // The overflow plus 2%. For example, a widest line of 220 px in a 200 px view gives 20
            // * 1.02 = 20.4 px of travel.
            float tickerDist = (maxLineWidth-visibleWidth)* 1.02f;
            float currentPos = xPos;
            tickers = allowTicking  &&  tickerDist > 0;
            if( tickers ) {
                long timeDelta = System.nanoTime() - restartTime;
                // During the start delay the text stays left-aligned at xPos.
                if( timeDelta < 0 ) {
                	currentPos = xPos;
                }
                else {
                	currentPos = computeTickerTextPos( timeDelta, xPos, tickerDist );
                }
            }
            for( int i=0; i<lines_length; i++ ) {
                // Wider text centres each line within the widest line, which then slides. Narrower
                // text centres each line in the visible area: a 150 px line in 200 px starts 25 px
                // in.
                if( horizontallyCentered ) {
                    if( maxLineWidth > visibleWidth )
                        // draw centered with respect to full text
                        c.drawText( linesCopy[i], currentPos+(maxLineWidth-measuredWidths[i])/2, yPos, lastPaint );
                    else
                        // draw centered to visibleWidth
                        c.drawText( linesCopy[i], currentPos+(visibleWidth-measuredWidths[i])/2, yPos, lastPaint );
                    }
                else {
                    c.drawText( linesCopy[i], currentPos, yPos, lastPaint );
                }
                yPos += fontSpacing;
            }
            c.restore();
        }
        }
    }

    /**
     * Maps elapsed time to an x position by treating each period as one cosine cycle. The offset
     * runs from tickerDist down to 0 and back. With a 3 s period and tickerDist 20.4, 0 s gives
     * xPos, 0.75 s gives xPos-10.2, and 1.5 s gives xPos-20.4.
     */
    private float computeTickerTextPos( long timeDelta, float xPos, float tickerDist ) {
        // consider each tickerPeriod as a 2Pi cosine period
        double progress = ((double)(timeDelta%nanosPerPeriod) / (double)nanosPerPeriod)
                        * 2 * Math.PI;
        
        // get the movement (in pixels) since time 0 (or multiple of nanosPerPeriod)
        float currentOffset = (float)((1+Math.cos(progress))/2);
        currentOffset *= tickerDist;
        
        // form the result
        float currentPos = xPos-tickerDist+currentOffset;
        return currentPos;
    }

    /**
     * Compares only text size and typeface rather than Paint equality. When they differ it adopts
     * p, so the following paint call sees the same paint and does not discard the layout again.
     */
    public void paintVerticallyCentered( Canvas c, Paint p, float xPos, float yPos, float height,
                                  boolean horizontallyCentered ) {
        if( (lastPaint==null) ||
            (p.getTextSize() != lastPaint.getTextSize()) ||
            ((p.getTypeface()!=null) && (!p.getTypeface().equals(lastPaint.getTypeface()))) )
        {
            lines = null;
            lastPaint = p;
        }
        if( lines==null ) recomputeLines();
        
        // measure:
        p.getFontMetrics( tmpFontMetrics );
        // top is negative, so this is the full line height including leading.
        float textHeight = -tmpFontMetrics.top + tmpFontMetrics.bottom + tmpFontMetrics.leading;
        // Half of the unused height. For example, height 100 with 2 lines of 30 gives an offset of
        // 20. Text taller than height gives a negative offset, which shifts it upwards.
        float nuYPos = (height-(computeRealLineCount()*textHeight))/2;
        paint( c, p, xPos, yPos+nuYPos, horizontallyCentered );
    }
    
    /**
     * Returns the index of the last non-empty line plus one. Trailing "" slots of the
     * maxLines-sized array are ignored, but empty lines in between still count. The result is 1 if
     * every line is empty and 0 if no layout can be built.
     */
    public int computeRealLineCount() {
        if( lines==null ) recomputeLines();
        if( lines==null ) return 0;
        int ret = 0;
        int l = lines.length;
        for( int i=0; i<l; i++ ) {
            if( !lines[i].equals("") ) {
                ret = i;
            }
        }
        return ret+1;
    }
    
    /**
     * Words no wider than maxWidth pass through unchanged. Wider ones are cut into forward
     * breakText chunks of at most maxWidth. The loop stops once the remainder fits whole, or when
     * breakText fits nothing (0), which prevents endless looping.
     */
    private void splitPart(String toSplit, ArrayList<String> toEnrich) {
    	if (lastPaint.measureText(toSplit)>maxWidth) {
	    	int partLength=lastPaint.breakText(toSplit, true, maxWidth, null);
	    	String part;
	        do
	        {
	        	part=toSplit.substring(0, partLength);
	    		toEnrich.add(part);

				if (partLength==toSplit.length() || partLength==0) break;
	    		
	        	toSplit=toSplit.substring(partLength);
	        	partLength=lastPaint.breakText(toSplit, true, maxWidth, null);
	        	if( toSplit.length() <= 0 )
	        		break;
	    	}
	    	while (true);
    	}
    	else
    		toEnrich.add(toSplit);
    }
    
    /**
     * Synchronized so that concurrent callers cannot build the layout at the same time. With no
     * text or paint it returns and leaves lines unchanged.
     */
    private synchronized void recomputeLines() {
		if (originalText==null || lastPaint==null) return;
		textTruncated = false;
		
		// split the lines into words optimally:
        String words[] = originalText.split(" ");
        ArrayList<String> wordsList = new ArrayList<String>();
        
        int l;
        int i;

        // split words at hyphens, keeping the hyphen at the end of each part
        for (i=0; i<words.length; i++) {
        	if (words[i]==null || words[i].length()<1)
        		continue;
        	// A lone "-" stays a single token instead of becoming an empty part followed by "-".
        	if (words[i].equals("-")) {
        		wordsList.add("-");
        	}
        	else {           		
        		// The -1 limit keeps trailing empty parts. For example, "a-b-" gives "a-" and
        		// "b-", and the final empty part is dropped.
        		String[] currentSplit = words[i].split("-", -1);
            	
        		l = currentSplit.length;
        		for (int j=0; j<l-1; j++) {
        			String tmpString=currentSplit[j];
        			tmpString=tmpString+"-";
        			wordsList.add(tmpString);
        		}
        		if (l>0 && currentSplit[l-1].length()>0) {
        			wordsList.add(currentSplit[currentSplit.length-1]);
        		}
        	}
        }

        // turn line breaks into separate "\n" entries
        for (i=0; i<wordsList.size(); i++) {
        	String current = wordsList.get(i);
        	if (current.startsWith("\n")) {
        		wordsList.set(i, "\n");
        		wordsList.add(i+1, current.substring(1));
        	}else {
	        	int lastPos=0;
	        	int currPos=current.indexOf('\n');
	        	int enrichIndex=i;
	        	while (currPos>=lastPos) {
	        		if (enrichIndex==i) {
		        		wordsList.set(enrichIndex, current.substring(lastPos,currPos));
	        		}
	        		else {
		        		wordsList.add(enrichIndex, current.substring(lastPos,currPos));
	        		}
	        		wordsList.add(enrichIndex+1, "\n");
	        		
	        		lastPos=currPos+1;
	        		currPos=current.indexOf('\n', currPos+1);
	        		enrichIndex+=2;
	        		i=enrichIndex-1;
	        	}
	        	// Adds the text after the last newline as a separate token so the loop can examine
	        	// it.
	        	if (currPos<0 && lastPos>0) {
	        		wordsList.add(enrichIndex, current.substring(lastPos));
	        	}
        	}
        }
        
        // split words that are wider than maxWidth
        ArrayList<String> tmp = new ArrayList<String>();
        for (i=0; i<wordsList.size(); i++)
        	splitPart(wordsList.get(i),tmp);
        wordsList = tmp;
        words = new String[wordsList.size()];
        for (i=0; i<words.length; i++)
        	words[i]=wordsList.get(i);

        // now put the words into suitable lines:
        float wordWidths[] = new float[ words.length ];
        float spaceWidth = lastPaint.measureText(" ");
        float currentLineLength = 0;
        int lineIndex = 0;
        
        // Every slot starts as "" so that concat always works and unused lines draw nothing.
        lines = new String[ maxLines ];
        for( i=0; i<lines.length; i++ )
            lines[i] = "";
        
        for( i=0; i<words.length; i++ ) {
            wordWidths[i] = lastPaint.measureText( words[i] );
        }
        
        // first try: visibleWidth per line:
        boolean wordsFit = true;
        for( i=0; i<words.length; i++ ) {

        	if(words[i].equals("\n")){
        		currentLineLength=0;
        		lineIndex++;
        		if (lineIndex>=maxLines) {
        			wordsFit = false;
        			break;
        		}
        	}else{
            // new line?
	            if( (currentLineLength>0) && (currentLineLength+spaceWidth+wordWidths[i] > visibleWidth) ) {
	                currentLineLength = 0;
	                lineIndex++;
	                if( lineIndex >= maxLines ) {
	                    wordsFit = false;
	                    break;
	                }
	            }
            // add a word:
            if( currentLineLength>0 ) {
            	// A word that follows a hyphen-ended word is joined without a space, and its width
            	// is added without spaceWidth.
            	if (i>0 && words[i-1].endsWith("-")) {
             		lines[lineIndex] = lines[lineIndex].concat( words[i] );
             		currentLineLength += wordWidths[i];
               	}
            	else {
            		lines[lineIndex] = lines[lineIndex].concat( " "+ words[i] );
            		currentLineLength += wordWidths[i] + spaceWidth;
            	}
            }
            else {
                lines[lineIndex] = lines[lineIndex].concat( words[i] );
                currentLineLength = wordWidths[i];
            }
        	}
        }

        if( wordsFit ) {
        	computeMaxUsedLinewidth();
        	return;
        }
        
        // second try: maxWidth per line, but try to break equally:
        // compute the average width per line
        float sumWidth = 0;
        // Total width with a space counted after every word.
        for( i=0; i<wordWidths.length; i++ )
            sumWidth += wordWidths[i]+spaceWidth;
        // Despite its name this is a width. For example, 1200 px over 3 lines gives 400 px per
        // line.
        float avgCharsPerLine = sumWidth / maxLines;
        
        // The balanced pass is only attempted if the total width could fit into maxLines lines of
        // maxWidth.
        if( sumWidth < maxLines*maxWidth  )  {
            
            wordsFit = true;
            for( i=0; i<lines.length; i++ )
                lines[i] = "";
            currentLineLength = 0;
            lineIndex = 0;
            for( i=0; i<words.length; i++ ) {

            	if(words[i].equals("\n")){
            		currentLineLength=0;
            		lineIndex++;
                    if( lineIndex >= maxLines ) {
                        wordsFit = false;
                        break;
                    }
            	}else{
            		
	                // new line?
		            if( (currentLineLength>0) && (currentLineLength+spaceWidth+wordWidths[i] > maxWidth) ) {
		                currentLineLength = 0;
		                lineIndex++;
		                if( lineIndex >= maxLines ) {
		                    wordsFit = false;
		                    break;
		                }
		            }
	            // add a word:
	            if( currentLineLength>0 ) {
	            	if (i>0 && words[i-1].endsWith("-")) {
	             		lines[lineIndex] = lines[lineIndex].concat( words[i] );
	             		currentLineLength += wordWidths[i];
	               	}
	            	else {
	            		lines[lineIndex] = lines[lineIndex].concat( " "+ words[i] );
	            		currentLineLength += wordWidths[i] + spaceWidth;
	            	}
	            }
	            else {
	                lines[lineIndex] = lines[lineIndex].concat( words[i] );
	                currentLineLength = wordWidths[i];
	            }
	            // Ends a line once it passes the average width, which spreads the words more
	            // evenly over the available lines.
	            if( currentLineLength > avgCharsPerLine ) {
	                currentLineLength = 0;
		                lineIndex++;
		                if( lineIndex >= maxLines ) {
		                    wordsFit = false;
		                    break;
		                }
		            }
            	}
            }

            if( wordsFit ) {
	        	computeMaxUsedLinewidth();
            	return;
            }
        }
        
        // third try: like try 1, but truncate the end
        for( i=0; i<lines.length; i++ )
            lines[i] = "";
        currentLineLength = 0;
        lineIndex = 0;
        for( i=0; i<words.length; i++ ) {

        	if(words[i].equals("\n")){
        		currentLineLength=0;
        		lineIndex++;
        		if (lineIndex>=maxLines) {
        			// lineIndex-1 is maxLines-1, the last line that exists.
        			lines[lineIndex-1] += "..";
        			break;
        		}
        	}else{
	            // new line?
	        if( (currentLineLength>0) && (currentLineLength+spaceWidth+wordWidths[i] > maxWidth) ) {
	            currentLineLength = 0;
	            lineIndex++;
	            if( lineIndex >= maxLines ) {
	                lines[lineIndex-1] += "..";
	                break;
	            }
	        }
	        // add a word:
	        if( currentLineLength>0 ) {
	        	if (i>0 && words[i-1].endsWith("-")) {
	         		lines[lineIndex] = lines[lineIndex].concat( words[i] );
	         		currentLineLength += wordWidths[i];
	           	}
	        	else {
	        		lines[lineIndex] = lines[lineIndex].concat( " "+ words[i] );
	        		currentLineLength += wordWidths[i] + spaceWidth;
	        	}
	        }
	        else {
	            lines[lineIndex] = lines[lineIndex].concat( words[i] );
	            currentLineLength = wordWidths[i];
	        }
        	}
        }
        // This flag is reached only after both earlier passes failed.
        textTruncated = true;
    	computeMaxUsedLinewidth();
    }
    
    /**
     * Measures every slot, including empty ones, which measure 0. These widths drive the centering
     * and the ticker distance in paint.
     */
    private void computeMaxUsedLinewidth() {
        // get the width resulting for those lines
        String linesCopy[] = lines;
        maxLineWidth = 0;
        int lines_length = linesCopy.length;
        measuredWidths = new float[ lines_length ];
        for( int i=0; i<lines_length; i++ ) {
            float nowMeasured = lastPaint.measureText(linesCopy[i]);
            
            measuredWidths[i] = nowMeasured;
            if( nowMeasured > maxLineWidth )
                maxLineWidth = nowMeasured;
        }
    }

    
    public float getVisibleWidth() { return visibleWidth; }
    /**
     * Any width change clears the layout. visibleWidth also changes the ticker distance.
     */
    public void setVisibleWidth(float nuWidth){
        if( nuWidth != visibleWidth )
            lines = null;
        visibleWidth = nuWidth;
    }
    
    public float getMaxWidth() { return maxWidth; }
    public void setMaxWidth(float nuWidth){
        if( nuWidth != maxWidth )
            lines = null;
        maxWidth = nuWidth;
    }
    
    public int getMaxLines(){ return maxLines; }
    public void setMaxLines( int nuMaxLines )
    {
        if( nuMaxLines != maxLines )
            lines = null;
        maxLines = nuMaxLines;
    }
    /**
     * Derives the line count from a pixel height. For example, height 100 with a line height of
     * 23.4 truncated to 23 gives 4 lines. The result is at least 1.
     */
    public void setMaxLines( Paint paint, int height ) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textHeight = -fm.top + fm.bottom + fm.leading;
        int oldMaxLines = maxLines;
        maxLines = Math.max( 1, height/(int)textHeight);
        if( oldMaxLines != maxLines )
        	lines = null;
    }
    
    /**
     * Takes effect at the next paint call.
     */
    public void allowTicking( boolean nowAllowed ) {
        allowTicking = nowAllowed;
    }
    
    
    /** Whether the text has been truncated, because it was too long */
    public boolean textWasTruncated() {
		if( lines==null ) recomputeLines();
        return textTruncated;
    }
    
    /**
     * Reflects only the most recent paint call.
     */
    public boolean tickers() {
        return tickers;
    }

    
    /**
     * @return the original text, as was (most recently) set
     */
    public String getText()
    {
        return originalText;
    }

    /**
     * Widest line capped at the visible width. It returns -1 if no layout has ever been measured.
     */
    public double getUsedWidth() {
        if( lines==null ) recomputeLines();
        return Math.min( maxLineWidth, visibleWidth );
    }

    public Paint getPaint() {
        return lastPaint;
    }
}
