package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Parses a semicolon-separated data string: id, type and text first, then the fields for that
 * type. The nested lists read from the same cursor, so fields must appear in exactly this order.
 */
public class TextItem{
	public int id;
	/* field type; 10, 11 and 12 hold several lines */
	public int type;
	/* text in field */
	public String text;
	
	public boolean wrapped = false;
	/* Line count */
	public int lineCount;

	public String[] lines = null;
	/* selected option for each line */
	public int[] selected;
	/* text shown for type 3 */
	public String label;
	/* broken lines */
	public String[][] wrappedLines;
	/* number of line for each broken line */
	public int[] lineCounts;
	
	public byte state;
	
	private Menu context;
	/* hold data for numbers */
	public IntList intData;
	/* hold data for choice list */
	public ChoiceList choiceData;
	/* set once the data string has been fully parsed */
	private boolean finished = false;
	/* last position from data string where we parsed an definite field */
	private int fp = -1;
	
	public TextItem(String data, Menu context) {
		state = 1;
		/* capture menu where it belongs */
		this.context = context;
		/* parse data string to find ID */
		id = readInt(data);
		/* parse data string to find type */
		type = readInt(data);
		text = readField(data);
		if (type == 10 || type == 12 || type == 11){
			wrapped = true;
		}
		/* initialitze data for string of numbers */
		if (type==0 ||type ==10){
			intData = new IntList(data);
		}
		/* here we extract an choice list */
		if (type == 2||type==12){
			choiceData = new ChoiceList(data);
		}
	}

	public class IntList {
		public int flags ;
		/* not used */
		public int tag;
		public int count;
		public int[] values;

		public IntList(String data) {
			flags = readInt(data);
			/* count of values that follow */
			count = readInt(data);
			values =new int[count];
			/* extract numbers sequentially */
			for (int i =0;i<count;i++){
				values[i] = readInt(data);
			}
		}
	}

	public class ChoiceList {
		public int mode;
		public int flag;
		public int count;
		public String[] options;
		public int index;

		public ChoiceList(String data) {
			/* type of chocie list */
			mode = readInt(data);
			flag = readInt(data);
			/* with -1 the option strings follow */
			if (flag ==-1){
				/* count of strings */ 
				count = readInt(data);
				/* init string array */
				options = new String[count];
				for (int i =0;i<count;i++){
					/* separate and save them */
					options[i]= readField(data);
				}
			}
		}

		/* adjust data for ChoiceList */
		public int adjust(int type,int diff){
			/* switch to next ChoiceList option */
			if (type ==0){
				// Wraps in both directions, and count must be non-zero or % throws. With count 3,
				// index 2 plus 1 gives 0, and index 0 minus 1 gives 2.
				index += diff;
				index = index % count;
				if (index < 0) index += count;
			}
			/* select exact option of ChoiceList */
			if (type==1){
				// The value is also reduced into range, so -1 selects the last option.
				index = diff % count;
				if (index<0) index += count; 
			}
			return index; 
		}
	}

	/**
	 * Drops layout results and per-line data. Before paint, layout must run again, and wrapped
	 * items need lines and selected restored first.
	 */
	public void release() {		
		lines = null;
		selected = null;
		wrappedLines = null;
		lineCounts = null;
	}
 
	
	public int paint(Graphics g,int x,int y,int first,int space,int color){
		// label text, scrolled from the first line
		if (type == 3) {
			g.setColor(color);
			// Shows at most 124/(space-1) lines from first at a pitch of space-1; space 13 gives
			// 10 lines. space must not be 1. The total is returned so the caller can bound
			// scrolling.
			for (int i=first;(i<lineCounts[0])&&(i<(first+124/(space-1)));i++){
				g.drawString(wrappedLines[0][i],x,y+(space-1)*(i-first),Graphics.HCENTER|Graphics.TOP);			
			}		
			return lineCounts[0];
		}  
		if (state==-1) g.setColor(4473941);
		else g.setColor(color);
		// For other types, first selects which wrapped entry to draw.
		for (int i =0;i<lineCounts[first];i++){
			g.drawString(wrappedLines[first][i],x,y +(space-1)*i,Graphics.HCENTER|Graphics.TOP);
		}
		 
		return lineCounts[first];
	}
	
	public void layout(int maxWidth,Font f){
		String t="";
		if (wrapped){
			// Wrapped items need lineCount and lines set before this call, and type 12 also needs
			// selected.
			wrappedLines= new String[lineCount][];
			lineCounts = new int[lineCount];
			for (int i =0;i<lineCount;i++){
				t=lines[i];
				if (type == 12){
					t+=" "+choiceData.options[selected[i]];
				}
				wrappedLines[i] = wrapText(t,maxWidth,f);
				lineCounts[i] = wrappedLines[i].length;				
			}
		} else {
			wrappedLines = new String[1][];
			lineCounts = new int[1];
			if (type ==2){
				// Mode 0 shows the numeric index, and mode 1 shows the option's text.
				if (choiceData.mode == 0){
					t=text+" " + choiceData.index;
				}
				if (choiceData.mode == 1){
					t=text+" " + choiceData.options[choiceData.index];
				}
			} else 
			if (type ==3) {
				t=label;
			}
			else if (text != null) {
				t=text;
			}
			wrappedLines [0] = wrapText(t, maxWidth, f);	
			lineCounts[0] = wrappedLines[0].length;
		}
	}

	public int adjustChoice(int type, int diff, int index) {
		// Single-line items share the list's index. Wrapped items keep one selection per line in
		// selected.
		if (wrapped == false){
			return choiceData.adjust(type, diff);
		}
		
		/* + */
		if (type ==0){
			selected[index] += diff;
			selected[index] = selected[index] % choiceData.count;
			if (selected[index] < 0) selected[index] +=choiceData.count;
		}
		/* = */
		if (type==1){
			selected[index] = diff % choiceData.count;
			if (selected[index] < 0) selected[index] +=choiceData.count; 
		}
		return selected[index];
	}
	
	
	/**
	 * Reads the next field as an integer, or -1 when no field is left.
	 * @throws NumberFormatException if a valid value cannot be parsed.
	 */
	private int readInt(String data) {
		String t = readField(data);
		
		// A missing or empty field yields -1 rather than an exception.
		if (t == null) return -1;
		
		return Integer.parseInt(t);
	}
	
	/**
	 * Returns the next semicolon-separated field, or null when it is empty
	 * or the data string has been fully read.
	 */
	private String readField(String data) {
			// fp is the position of the last separator consumed. Once the final field is read,
			// every later call returns null.
			if (finished)
				return null;
	
			String t = "";
			try {
				int newLast = data.indexOf(';', fp + 1);
				if (newLast == -1) {
					t = data.substring(fp + 1);
					finished = true;
					if (t.length() == 0) {
						return null;
					}
					t = t.trim();
					return t;
				}
				t = data.substring(fp + 1, (fp = newLast));
				if (t.length() == 0) {				
					return null;
				}
				t = t.trim();	
	    } catch (Exception e) {
                // Exceptions are only reported, and t is returned as it stands.
                AppUtil.reportError(e, "GNV");
        }
	    return t;
	}

	/**
	 * Wraps text into lines no wider than w.
	 */
	public static String[] wrapText(String s, final int w, Font f) {
		
		String[] ret = null;
		String temp1 = null;
		String temp2 = null;
		String words[] = null;        
		int ile;
		int wordCount = 0;
		int j = 1;
		int wordWidths[]; 
		String[] buffer;

		try {
			// Text is split at the first newline and each part is wrapped on its own, so every
			// newline starts a new line.
			int index = s.indexOf('\n');
			if (index != -1) {
				if (index != s.length() - 1) {
					temp1 = s.substring(0, index);
					temp2 = s.substring(index + 1);
					String[] head = wrapText(temp1, w, f);
					String[] tail = wrapText(temp2, w, f);
					ret = new String[head.length + tail.length];
					System.arraycopy(head, 0, ret, 0, head.length);
					System.arraycopy(tail, 0, ret, head.length, tail.length);
					return ret;
				}
				s = s.substring(0, s.length() - 1);
			}
			temp1 = s.trim();
			if (f.stringWidth(temp1) <= w) {
				ret = new String[1];
				ret[0] = s.trim();
				return ret;
			}
			// Estimates the line count against a width 10 pixels narrower, and buffer holds twice
			// that. Text 250 wide with w 100 gives 1 + 250/90 = 3 lines and 6 slots.
			ile = 1 + f.stringWidth(temp1) / (w - 10);
    
			temp1 = s;
				
			int index2 = 0;
			buffer = new String[ile * 2];
			/* count the words */
			while (true) {
				wordCount++;
				// apply trim
				temp1 = temp1.trim();					
				index2 = temp1.indexOf(' ');
					
				if (index2 == -1) {							
					break;
				} else {
					temp1 = temp1.substring(index2);
				}
			}
			words = new String[wordCount];
			wordWidths = new int[wordCount];
			temp1 = s;
			
			for (int i = 0; i < wordCount; i++) {
				// apply trim
				temp1 = temp1.trim();
				
				index2 = temp1.indexOf(' ');
				if (index2 == -1) {
					words[i] = temp1;
					wordWidths[i] = f.stringWidth(words[i]);					
				} else {    
                    words[i] = temp1.substring(0, index2);
					wordWidths[i] = f.stringWidth(words[i]);
					temp1 = temp1.substring(index2 + 1);						
				}
			}                    
			String buf = ""; 
			int lineWidth = 0; 
			int spaceWidth = f.charWidth(' ');
			// Greedy fill: a word goes on the current line unless it plus one space would pass w,
			// in which case it starts a new line. The first word always stays on the first line.
			for (int i = 0; i < wordCount; i++) {
				if (i > 0 && (lineWidth + spaceWidth + wordWidths[i]) > w) {
					buffer[j - 1] = buf;
					j++;
					buf = words[i]; 
					lineWidth = wordWidths[i];
				} else {  
					buf = buf + " " +words[i];
					lineWidth = lineWidth + spaceWidth + wordWidths[i];
				}						
			}
			if ((j == 1))
				buffer[j - 1] = " " + buf;
			else
				buffer[j - 1] = buf;
			ret = new String[j];
			System.arraycopy(buffer, 0, ret, 0, j);
				   
		} catch (Exception e) {
			// Errors are reported, not thrown, so callers may get null back.
			AppUtil.reportError(e, "zawinTekst");
		}       
		return ret;
	}

}
