/*
 * Loads the remote control's key map from an XML raw resource when constructed and reports which
 * key lies under a touch point. Each key element becomes a Key with an id, a name, a touch
 * rectangle and a glow offset and type, and the keys are kept in document order. getKey divides
 * the touch point by scale, so setScale must be called with a nonzero value first. It returns the
 * first key whose rectangle holds the point, or a shared null key with id -1.
 */
package com.pelrero.iptv.zappa.common.view;

import android.content.Context;
import android.content.res.Resources;

import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RcuKeyHandler {
	private static String TAG = RcuKeyHandler.class.getName();
	public float scale;
	private Context context;

	/**
	 * Holds one key: a touch rectangle x, y, w, h in the coordinates that getKey scales back to,
	 * plus a glow offset dx, dy and its type.
	 */
	public class Key {
		int id;
		String name;
		int x;
		int y;
		int w;
		int h;
		String type;
		int dx;
		int dy;

		public Key(int id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public void setGlowProperties(int x, int y, String type) {
			this.dy = y;
			this.dx = x;
			this.type = type;
		}
		/**
		 * Arguments come in x, y, h, w order, with height before width, which matches the call in
		 * init.
		 */
		public void setTouchProperties(int x, int y, int h, int w) {
			this.x = x;
			this.y = y;
			this.h = h;
			this.w = w;
		}
		
		/**
		 * The rectangle is half-open: with x 10 and w 20 the key matches 10 through 29, so two
		 * keys sharing an edge never both match.
		 */
		public boolean isMatch(int x, int y) {
			return (this.x <= x && x < this.x + this.w && this.y <= y && y < this.y + this.h);
		}
		
		public int getValue(){
			return this.id;
		}
		
		public int getX(){
			return this.x;
		}
		
		public int getY(){
			return this.y;
		}
		
		public String getName() {
			return this.name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public int getGx() {
			return this.dx;
		}
		
		public int getGy() {
			return this.dy;
		}
		
		public String getType() {
			return this.type;
		}
	}
	
	/**
	 * Only init fills this list, and getKeys hands out this same list rather than a copy.
	 */
	ArrayList<Key> keys = new ArrayList<Key>();
	
	public ArrayList<Key> getKeys() {
		return keys;
	}

	/**
	 * getKey returns this when no rectangle matches, so callers can compare the result with
	 * getNullKey.
	 */
	private Key nullKey = new Key(-1, "null");
	
	public RcuKeyHandler(Context context) {
		this.context = context;
		init();
	}

	public void setScale(float scale) {
		this.scale = scale;
	}
	
	public Key getKey(int x, int y) {
		Key result = nullKey;
		
		// Scale x, y back to the key coordinates
		int scX = (int) (x / scale);
		int scY = (int) (y / scale);
		
		// The first match wins, so where rectangles overlap, the key listed earlier in the XML is
		// chosen.
		for (int i = 0; i < keys.size(); i++) {
			Key key = keys.get(i);
			if (key.isMatch(scX, scY)) {
				result = key;
				break;
			}
		}
		return result;
	}

	public Key getNullKey() {
		return nullKey;
	}

	private void init() {
		Resources resources = context.getResources();
		InputStream settings = resources.openRawResource(R.raw.rcu_keys);  
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        Document doc;
        
        try {
			docBuilder = dbf.newDocumentBuilder();
			
			// The whole resource goes into one string of at most 4096 bytes before parsing.
			String xml = streamToString(settings, 4096);
			InputSource is = new InputSource(new StringReader(xml));
			doc = docBuilder.parse(is);
			
		    // normalize text representation
		    doc.getDocumentElement ().normalize();
		    
		    NodeList nodeList = doc.getElementsByTagName("key");
		    
		    // A missing attribute gives an empty string and a missing touch or glow element gives
		    // null, and either one throws. That ends the loop and keeps only the keys added so
		    // far.
		    for (int i = 0; i < nodeList.getLength(); i++) {
		    	
		    	Element node = (Element) nodeList.item(i);
		    	int id = Integer.parseInt(node.getAttribute("id"));
		    	String name = node.getAttribute("name");
		    	Key item = new Key(id, name);
		        NodeList subNodeList = node.getElementsByTagName("touch");
		        Element touchNode = (Element) subNodeList.item(0);
		        int x = Integer.parseInt(touchNode.getAttribute("x"));
		        int y = Integer.parseInt(touchNode.getAttribute("y"));
		        int h = Integer.parseInt(touchNode.getAttribute("h"));
		        int w = Integer.parseInt(touchNode.getAttribute("w"));
		        item.setTouchProperties(x, y, h, w);
		        subNodeList = node.getElementsByTagName("glow");
		        Element glowNode = (Element) subNodeList.item(0);
		        x = Integer.parseInt(glowNode.getAttribute("x"));
		        y = Integer.parseInt(glowNode.getAttribute("y"));
		        String type = glowNode.getAttribute("type");
		       
		        item.setGlowProperties(x, y, type);
		        keys.add(item);
		    }
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	/**
	 * Uses a single read call, so at most buffSize bytes come back. A length of -1 or a failed
	 * read yields an empty string, and the bytes are decoded with the platform default charset.
	 */
	private String streamToString(InputStream inputStream, int buffSize) {
	    byte[] bytes = new byte[buffSize];
	    BufferedInputStream bufferedInputStream = null;
	    int length = 0;
	    try {
	        bufferedInputStream = new BufferedInputStream(inputStream);
	        length = bufferedInputStream.read(bytes);
	    } catch (Exception e) {
	        Log.e(TAG, e.toString());
	    }finally{
	    	try {
	    		if (bufferedInputStream != null)
	    			bufferedInputStream.close();
			} catch (Exception e) {
			}
	    }
	    return new String(bytes, 0, Math.max(length, 0)).replaceAll("\\r|\\n",""); //avoid newlines and carriage returns
	}

}
