package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Store menu configured from the MG_ application properties. State 0 browses products, state 1
 * asks to confirm opening a link, and state 2 shows a message.
 */
public abstract class StoreMenu {
    /**
     * Game-action bits gathered by recordKey. handleInput clears them after every call, so each
     * press acts once.
     */
    private int pressedKeys = 0;
	private boolean showSoftKeys = true;
    private MIDlet midlet = null;
    private Object[] fonts = null;
    private boolean ready = false;
    private int selectedIndex = 0;
    private int selectedProduct = 0;
    private String pendingUrl = null;
    
    
    private int focus = 0;
    private boolean buyEnabled = true;
    private boolean catEnabled = true;
    private String[] productNames = null;
    private short[] titleIds = null;
    private short[] catLabelIds = null;
    private short[] bodyIds = null;
    private int[] productTypes = null;
    private String[] buyUris = null;
    private String[] catUris = null;
    private int mode = 0;
    private int state = 0;
    private boolean hasPanel = false;
    private short[] messageLines = null;
    private short[] confirmLines = null;
    private short[] bodyLines = null;
    private TextBuffer bodyText = null;
    private TextBuffer titleText = null;
    private TextBuffer catLabel = null;
    
    
    private int panelHeight = 0;
    private int buttonWidth = 0;
    private int blinkCounter = 6; // animates the selector arrows
    private int titleY = 0;
    private int selectorY = 0;
    private int bodyY = 0;
    private int buyY = 0;
    private int catY = 0;
	private int softKeyHeight = 0;

	private TextBuffer leftSoftKey = null;
	private TextBuffer rightSoftKey = null;
	
	/**
	 * Eleven text ids read by loadData. texts[0] is the message and texts[1..3] are the LOG
	 * entry's body, catalog label and title. texts[4] is the confirm prompt, 5 and 6 are the
	 * browse soft keys, 7 and 8 the confirm soft keys, 9 the panel and 10 the buy label.
	 */
	private short[] textIds = new short[11];
	
	private TextBuffer texts[] = new TextBuffer[11];
	
	private int screenHeight = -1;
	private int screenWidth = -1;
	
	public StoreMenu(int width, int height){
		this.screenWidth = width;
		this.screenHeight = height;
	}
	
	
	/**
	 * loadData and setFonts must come first, because loadAppConfig reads productNames and
	 * layoutItem reads fonts. If the config returns early, productTypes stays null and the
	 * properties are read again on the next call.
	 */
	public final void initialize(){
		if(productTypes == null) loadAppConfig();
		
		for(int i = 0; i < texts.length; i++) texts[i] = CharCodec.getText(textIds[i], null);
		
		this.selectedIndex = 0;
		ready = true;
		state = 0;
		layoutItem(0);
		CharCodec.setFont(fonts[0]);
		messageLines = CharCodec.wrapText(texts[0], null, screenWidth - 10, (short) 124);
		confirmLines = CharCodec.wrapText(texts[4], null, screenWidth - 10, (short) 124);
	}
	
	public final void handleInput(){
		// Only one branch runs per call; earlier masks win. Bits 4 and 8 step through products,
		// bits 1 and 2 switch focus, 64 leaves, and 16 or 32 activates.
		switch(state){
		case 0:
			//A item
			if((pressedKeys & 0x804) != 0 && productTypes.length > 0){
				//A item dec which product type is selected
				selectedIndex--;
				if(selectedIndex < 0) selectedIndex = productTypes.length - 1;
				selectedProduct = productTypes[selectedIndex];
				layoutItem(selectedIndex);
			}
			else if((pressedKeys & 0x2008) != 0 && productTypes.length > 0){
				//A item inc which product type is selected
				selectedIndex = (selectedIndex + 1) % productTypes.length;
				selectedProduct = productTypes[selectedIndex];
				layoutItem(selectedIndex);
			}
			//keys switch focus between the buttons
			else if((pressedKeys & (0x201 | 0x8002)) != 0 && productTypes.length > 0 && buyEnabled && catEnabled){
				// Focus toggles only when both buttons are shown.
				if(focus == 1) focus = 0;
				else focus = 1;
			}
			else if((pressedKeys & 0x80040) != 0){
				//A exit the menu
				ready = false;
			}
			else if((pressedKeys & 0x1030) != 0){
				if(focus == 0){ // buy link
					pendingUrl = buyUris[selectedIndex];
					leftSoftKey = texts[7];
					rightSoftKey = texts[8];
					state = 1;
				}
				else if(focus == 1){ // catalog link
					//Static mode, or wapstatic without a catalog link?
					if(mode == 1 || (mode == 3 && ( catUris[selectedIndex] == null ||
							catUris[selectedIndex].compareTo("") ==  0))){
						leftSoftKey = null;
						rightSoftKey = texts[6];
						state = 2;
					}else{ //a catalog link can be opened
						leftSoftKey = texts[7];
						rightSoftKey = texts[8];
						pendingUrl = catUris[selectedIndex];
						state = 1;
					}
				}
			}
			break;
		case 1: //in waiting to open link state
			//A User pressed back key
			if((pressedKeys & 0x80040) != 0){
				leftSoftKey = texts[5];
				rightSoftKey = texts[6];
				state = 0;
			}
			//A User confirmed opening the link
			else if((pressedKeys & 0x20) != 0){
				//A Ask the platform to open the link
				try{ midlet.platformRequest(pendingUrl); }catch(Exception ex){}
				//A Force the MIDlet to exit
				try{ midlet.notifyDestroyed(); }catch(Exception ex){}
			}
			break;
		case 2:
			if((pressedKeys & 0x80040) != 0){
				leftSoftKey = texts[5];
				rightSoftKey = texts[6];
				state = 0;
			}
			break;
		}
		pressedKeys = 0;
	}

	public final boolean isReady() {
		return ready;
	}

	public final void render(Graphics g) {
		clearBackground(g); //A Change background color to white
		CharCodec.setGraphics(g);
		switch(state){
		case 0:
			//A Update selector blinking
			blinkCounter--;
			if(blinkCounter < 0) blinkCounter = 6;
			//A Draw title panel if one should be drawn
			if(hasPanel){
				//A Panel background color
				g.setColor(0x4D8F);
				//A Draw helpText to panel
				CharCodec.setFont(fonts[4]);
				g.fillRect(0, 0, screenWidth, panelHeight);
				CharCodec.drawText(texts[9], screenWidth>>1, 1, Graphics.HCENTER | Graphics.TOP);
			}

			CharCodec.setFont(fonts[0]);
			//A Draw item helptext
			CharCodec.drawText(titleText, screenWidth>>1, titleY, Graphics.HCENTER | Graphics.TOP);
			CharCodec.drawLines(bodyText, bodyLines, 1, bodyLines[0], screenWidth>>1, bodyY, Graphics.HCENTER | Graphics.TOP);
			// Arrows show only when there is more than one product to cycle through.
			if(productTypes.length > 1){
				//A Left blinking triangle
				int x = 1 + (blinkCounter>>1);
				int y = selectorY;
				int size = 8;
				//A Draw triangle background to cover text behind it
				g.setColor(0x4D8F);
				for(int i = 0; i <= size; i++) 
					g.drawLine(x + i, y - i, x + i, y + i);
				//A Draw outline to make triangle stand out
				g.setColor(0x6F9DC7);
				g.drawLine(x, y, x + size, y - size);
				g.drawLine(x, y, x + size, y + size);
				g.drawLine(x + size, y - size, x + size, y + size);
				//A Right blinking triangle
				x = (screenWidth - 1) - (blinkCounter>>1);
				//A Draw triangle background to cover text behind it
				g.setColor(0x4D8F);
				for(int i = 0; i <= size; i++)
					g.drawLine(x - i, y - i, x - i, y + i);
				//A Draw outline to make triangle stand out
				g.setColor(0x6F9DC7);
				g.drawLine(x, y, x - size, y - size);
				g.drawLine(x, y, x - size, y + size);
				g.drawLine(x - size, y - size, x - size, y + size);
			}
			//Is the buy button enabled for this item?
			if(buyEnabled)
				drawButton(g,  buyY, buttonWidth, texts[10], focus == 0);
			//Is the catalog button enabled for this item?
			if(catEnabled)
				drawButton(g, catY, buttonWidth, catLabel, focus == 1);
			break;

		case 1: //in waiting to open link state
			CharCodec.setFont(fonts[0]);
			// Centred in the area above the soft keys.
			CharCodec.drawLines(texts[4], confirmLines, 1, confirmLines[0], screenWidth>>1, (screenHeight - softKeyHeight)>>1, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 2:
			CharCodec.setFont(fonts[0]);
			CharCodec.drawLines(texts[0], messageLines, 1, messageLines[0], screenWidth>>1, (screenHeight - softKeyHeight)>>1, Graphics.HCENTER | Graphics.VCENTER);
		}
		if(showSoftKeys){
			CharCodec.setFont(fonts[3]);
			if (leftSoftKey != null) 
				CharCodec.drawText(leftSoftKey, 2, screenHeight + CharCodec.getLineSpacing() - 2, Graphics.LEFT | Graphics.BOTTOM);
			if (rightSoftKey != null) 
			CharCodec.drawText(rightSoftKey, screenWidth - 2, screenHeight + CharCodec.getLineSpacing() - 2, Graphics.RIGHT | Graphics.BOTTOM);	
		}
	}

	public final void setFonts(Object[] fonts) {
		this.fonts = fonts;
	}

	/**
	 * Keys -1 to -7 map to bits 1, 2, 4, 8, 16, 32 and 64. Digits 2, 8, 4, 6 and 5 match keys -1
	 * to -5. Keys are ignored until initialize sets ready, and the result is always 0.
	 */
	public final byte recordKey(int keyCode) {
        if (ready) {
            int gameAction = 0;
            if (keyCode == -1) {
                gameAction = 1;
            } else if (keyCode == -2) {
                gameAction = 2;
            } else if (keyCode == -3) {
                gameAction = 4;
            } else if (keyCode == -4) {
                gameAction = 8;
            } else if (keyCode == -5) {
                gameAction = 16;
            } else if (keyCode == -6) {
                gameAction = 32;
            }  else if (keyCode == -7) {
                gameAction = 64;
            } else {
                //A Standard keypad codes start at 48
                byte digit = -1;
                if (keyCode >= 48 && keyCode <= 57) {
                    digit = (byte) (keyCode - 48);
                }

                if (digit != -1) {
                    //A Keypad both selects and presses options
                    if (digit == 5) {
                        gameAction = 16;
                    } else if (digit == 2) {
                        gameAction = 1;
                    } else if (digit == 8) {
                        gameAction = 2;
                    } else if (digit == 4) {
                        gameAction = 4;
                    } else if (digit == 6) {
                        gameAction = 8;
                    }
                }
            }
            pressedKeys |= gameAction;
        }
        return 0;
    }
	
	/**
	 * Layout: data[1] is the product count. Then come length-prefixed names, then three tables of
	 * 16-bit ids (titles, catalog labels, bodies) stored one after another, then the eleven text
	 * ids. With 3 products each table is 6 bytes, so index moves 6 in the loop and 12 after it.
	 */
	public final void loadData(byte[] data){
		int x, y, index = 1;
		index++;
		
		byte productCount = data[1]; 
		
		productNames = new String[productCount];
		titleIds = new short[productCount];
		catLabelIds = new short[productCount];
		bodyIds = new short[productCount];
		
		for(x = 0; x < productCount; x++){
			byte nameLength = data[index++];
			// Decoded with the platform's default charset.
			productNames[x] = new String(data, index, nameLength);
			index += nameLength; 
		}
		
		int tableBytes = (productCount << 1), twoTableBytes = (productCount << 2);
		for(y = 0; y < productCount; y++){
			titleIds[y] = CharCodec.readShort(data, index); 
			catLabelIds[y] = CharCodec.readShort(data, index + tableBytes);
			bodyIds[y] = CharCodec.readShort(data, index + twoTableBytes);
			index+=2;
		}
		index+=twoTableBytes;
		
		for(x = 0; x < texts.length; x++){
			textIds[x] = CharCodec.readShort(data, index);
			index+=2;
		}
		
	}

	/**
	 * Mode 0 means the store is disabled.
	 */
	public final boolean hasMode() {
		if(productTypes == null) loadAppConfig();
		return mode != 0;
	}
	
	protected void clearBackground(Graphics g) {
		// Resets the clip so the whole screen is cleared.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	// Load the store configuration from the application properties
	private void loadAppConfig(){
		//A Crucial information
		midlet = CharCodec.app;
    	
    	//A No implementation property: store disabled
        String implementation = getProperty("MG_Impl");
        if (implementation == null) {
            this.mode = 0;
            return;
        }
        
        //A Lowercased implementation
        implementation = implementation.toLowerCase();

        //A Map the implementation to a mode
        if (implementation.equals("static")) this.mode = 1;
        else {
            // MG_Impl is matched case-insensitively: static gives 1, wap gives 2 and wapstatic
            // gives 3. Anything else disables the store.
            if (implementation.equals("wap")) this.mode = 2;
            else if (implementation.equals("wapstatic")) this.mode = 3;
            else {
                this.mode = 0;
                return;
            }
        }
        
        //A Raw menu information
        String productList = getProperty("MG_PRODUCTS");
        
        //A Make sure the MIDlet are giving information about the # of products
        if (productList == null || productList.length() == 0) {
            this.mode = 0;
            return;
        }
        
        //A Count the listed products that are known
        int listedCount = 0, off = -1;

        // First pass counts LOG entries and codes found in productNames. Unknown or empty codes
        // are skipped, and duplicates count twice.
        do {
            int oldOff = off;
            off = productList.indexOf(',', oldOff + 1);
            String code = null;
            if (off == -1) code = productList.substring(oldOff + 1);
            else code = productList.substring(oldOff + 1, off);
            
            if (code.equals("LOG")) {
                listedCount++;
                continue;
            }
	        boolean found = false;
	        for(int i = 0; i < this.productNames.length; i++){
	        	if(this.productNames[i].equals(code)){
	                listedCount++;
	        		found = true;
	        		break;
	        	}
	        }
        } while (off != -1);
        
        // Arrays are still allocated when the count is 0, so the config is not read again.
        if (listedCount == 0) this.mode = 0;
        
        //A Create data arrays
        productTypes = new int[listedCount];
        buyUris = new String[listedCount];
        catUris = new String[listedCount];
        
        //A Find item information
        off = -1;
        // Second pass over the same list. Each unknown code steps i back so it takes no slot,
        // which makes the slots line up with the first pass's count.
        search: for (int i = 0; i < productTypes.length; i++){
        	//A Next product
        	int oldOff = off;
        	off = productList.indexOf(',', oldOff + 1);
        	String code = null;
        	if(off == -1) code = productList.substring(oldOff + 1);
        	else code = productList.substring(oldOff + 1, off);
        	
        	if(code.equals("LOG")){
        		// The LOG entry has no product index and no buy URI, only MG_CATURI_LOG.
        		productTypes[i] = -1;
        		buyUris[i] = null;
        		catUris[i] = getProperty("MG_CATURI_LOG");
        		if(catUris[i] != null) catUris[i] = catUris[i].trim();
        		continue search;
        	}
        	
        	//A Marked as not found
            productTypes[i] = -2;
            //A Item properties
            //A Buy uri
            buyUris[i] = null;
            //A Cat uri
            catUris[i] = null;
            
            //A Search for product
            for(int j = 0; j < this.productNames.length; j++) 
            	if(this.productNames[j].equals(code)){
            		//A Set product
            		productTypes[i] = j;
            		buyUris[i] = getProperty("MG_BUYURI_" + code);
            		catUris[i] = getProperty("MG_CATURI_" + code);
            		//A Trim
            		if(buyUris[i] != null) buyUris[i] = buyUris[i].trim();
            		if(catUris[i] != null) catUris[i] = catUris[i].trim();
            		//A Found, stop searching
            		break;
            	}
            
            if(productTypes[i] == -2){//A Product not found
            	i--; //A Doesn't count as item
            }
        }
    }
	
    private String getProperty(String key) {
    	// midlet is assigned at the start of loadAppConfig, and this must not run before that.
    	return midlet.getAppProperty(key);
	}
    
    private void layoutItem(int productIndex){
    	// productTypes indexes the loadData tables. buyUris and catUris are indexed by list
    	// position.
    	selectedProduct = productTypes[productIndex];
    	
        if(selectedProduct != -1){
        	bodyText = CharCodec.getText(bodyIds[selectedProduct], null);
            catLabel = CharCodec.getText(catLabelIds[selectedProduct], null);
            titleText = CharCodec.getText(titleIds[selectedProduct], null);
            
            switch(mode){
            case 1:
                //A Do not draw a buy button
                buyEnabled = false;
                //A Always able to proceed to the catalog
                catEnabled = true;
                
                //A Set focus
                focus = 1;
                break;
            // Wap mode shows only buttons whose URI is non-empty. Focus 2 means no button and no
            // left soft key.
            case 2:
        		//A Enable buy?
        		buyEnabled = (buyUris[productIndex] != null && buyUris[productIndex].compareTo("") != 0);
                //A Enable catalog?
                catEnabled = (catUris[productIndex] != null && catUris[productIndex].compareTo("") != 0);
                
                //A Set focus
                if (buyEnabled) focus = 0;
                else if (catEnabled) focus = 1;
                else focus = 2;
            	break;
            // The catalog button is always drawn here; an empty URI leads to the state-2 message
            // instead.
            case 3:
	            //A Force button to draw
	            this.catEnabled = true;
	            
	            if (buyUris[productIndex] != null && buyUris[productIndex].compareTo("") != 0){
	                //A Show buy button
	                this.buyEnabled = true;
	                
	                //A Set focus
	                focus = 0;
	            } else {
	                //A Draw only one button
	                this.buyEnabled = false;
	                
	                //A Set focus
	                focus = 1;
	            }
	            break;
            }
        } else {
            this.bodyText = texts[1];
            this.catLabel = texts[2];
            this.titleText = texts[3];
            
            this.buyEnabled = false;
            if (mode == 2 && (catUris[productIndex] == null || catUris[productIndex].compareTo("") == 0)){
            	this.catEnabled = false;
            	this.focus = 2;
            }else{
                catEnabled = true;
                this.focus = 1;
            }
        }
        
        //A Set left soft key label initial
        if (this.focus != 2) 
        	leftSoftKey = texts[5];
        else 
        	leftSoftKey = null;

        //A Set right soft key label permanently
        this.rightSoftKey = texts[6];
        
        //A Layout items
        this.buttonWidth = (screenWidth<<2)/5;
        int offsetY = screenHeight;
        softKeyHeight = 0;
        if(showSoftKeys){
            CharCodec.setFont(fonts[3]);
            //A Remove softkey offset
            softKeyHeight = CharCodec.getFontHeight() - CharCodec.getLineSpacing();
            offsetY -= softKeyHeight;
        }
        //A Offset from softkeys
        offsetY -= 2;
        if(catEnabled){
            //A Row-padding
            offsetY -= 5;
            //A Set color
            if(focus == 1) CharCodec.setFont(fonts[2]);
            else CharCodec.setFont(fonts[1]);
            offsetY -= CharCodec.getFontHeight() - CharCodec.getLineSpacing();
            this.catY = offsetY;
            
            //A Check row-size
            int padding = 6;
            int w = CharCodec.getTextWidth(catLabel) + padding + CharCodec.getFontHeight() - CharCodec.getLineSpacing() + padding;
            if (w > buttonWidth) buttonWidth = w;
        }
        if(buyEnabled){
            //A Row-padding
            offsetY -= 5;
            //A Set color  
            if(this.focus == 0) CharCodec.setFont(fonts[2]);
            else CharCodec.setFont(fonts[1]);
            offsetY -= CharCodec.getFontHeight() - CharCodec.getLineSpacing();
            // Buy is placed after catalog, so it sits above it.
            this.buyY = offsetY;
            
            //A Check row-size
            int padding = 6;
            int w = CharCodec.getTextWidth(texts[10]) + padding + CharCodec.getFontHeight() - CharCodec.getLineSpacing() + padding;
            if (w > buttonWidth) buttonWidth = w;
        }
        //A Between buttons
        if (catEnabled && buyEnabled) {
            offsetY -= 2;
            // Buy is moved 2 px up to leave a gap between the two buttons.
            this.buyY = offsetY;
        }
        //A Before panel icon
        offsetY -= 2;
        //A Set text color
        CharCodec.setFont(fonts[0]);
        int h = CharCodec.getFontHeight();
        
        this.bodyLines = CharCodec.wrapText(bodyText, null, screenWidth - 7, (short) 124);
        //A Items
        offsetY -= (bodyLines[0])*h;
        this.bodyY = offsetY;
        //A Title
        offsetY -= h;
        this.titleY = offsetY;
        //A Arrow height offset (Make sure arrow is placed at title line)
        this.selectorY = offsetY + ((h - CharCodec.getLineSpacing())>>1);
        //A Padding (Between panel and title)
        offsetY -= 1;
        
        //A Check if there's enough room for menu-panel
        CharCodec.setFont(fonts[4]);
        this.panelHeight = CharCodec.getFontHeight() - CharCodec.getLineSpacing() + 1 + 1;
        // The panel appears only if the rows leave room for its text height plus 2 px.
        if (offsetY >= panelHeight) {
            offsetY -= panelHeight;
            this.hasPanel = true;
        } else {
            this.hasPanel = false;
        }
        
        //A Leftover static extra for each row
        if(offsetY > 0){
            // Leftover space is split about 30% above the title, 25% above the body, 25% above the
            // buttons, and the rest below. With 40 px left, the title moves up 28, the body 18 and
            // the buttons 8.
            int gapAboveTitle = (offsetY*3)/10;
            int gapAboveBody = offsetY>>2;
            int gapAboveButtons = offsetY>>2;

            this.titleY -= offsetY - gapAboveTitle;
            this.selectorY -= offsetY - gapAboveTitle;
            this.bodyY -= offsetY - gapAboveTitle - gapAboveBody;
            this.buyY -= offsetY - gapAboveTitle - gapAboveBody - gapAboveButtons;
            this.catY -= offsetY - gapAboveTitle - gapAboveBody - gapAboveButtons;
        }
	}
	
    private void drawButton(Graphics g, int y, int w, TextBuffer label, boolean focused){
        CharCodec.setFont(fonts[focused ? 2 : 1]);
        // When focused and unfocused fonts are the same object, a triangle marks focus instead.
        boolean markFocus = focused && fonts[2] == fonts[1];
        
        //A Padding
        int padding = 3;
        int h = 0, lineHeight = CharCodec.getFontHeight() - CharCodec.getLineSpacing();
        h = lineHeight + padding + 2;

        int x = (screenWidth - w)>>1;
        
        //A Border
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        
        //A Fill
        g.setColor(0x4D8F);
        // Filling one pixel short leaves the black border on the right and bottom edges only.
        g.fillRect(x, y, w - 1, h - 1);
        
        //A Shine
        g.setColor(0x6F9DC7);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + h - 2 - 1);
        
        if(markFocus){
            g.setColor(0xFFFFFF);
            
            int cx = x + 3 + (lineHeight>>1);
            int cy = y + (h>>1);
            int range = (lineHeight>>1) - 1;
            
            for(int i = 0; i <= range; i++) g.drawLine(cx - i, cy - i, cx - i, cy + i);
        }
        
        CharCodec.drawText(label, screenWidth>>1, y + 2, Graphics.TOP | Graphics.HCENTER);
    }
}
