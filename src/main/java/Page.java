import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Page {

    static final String START = "[["; // opens an embedded java section
    static final String STOP = "]]";  // closes an embedded java section
    
    static final String SUFFIX = ".html";
    
    static final int HTML = 1;
    static final int JAVA = 2;
    
    static long time = 0;
    
    static int state = 0;
    
    static int level = 0;
    
    static Filter filter = new Filter();

    public static void main(String[] args) {
    	
    	if (args.length > 1) {    	
	        try { 		
	        	
	        	// A missing time file gives 0, so every page counts as changed.
	        	time = new File(args[0]).lastModified();
	        	
	        	File path = new File(args[1]);
	        	
				if (path.isDirectory()) {
					
					Iterator it = files(path).iterator();
					while (it.hasNext()) {
						generate((File) it.next());
					}
					
				} else
		            System.out.println("Path '" + args[1] + "' needs to be a directory.");
	        	
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
    	} else
            System.out.println(
            		"Usage: Page [time] [path]\n" +
            		"Where [time] is a file against which you compare to see which files have changed since the last compile and [path] is the path to the folder containing your .html pages.");
    }
    
    static void generate(File page) throws IOException {
    	
	    // The Java file goes into a "gen" folder beside the page.
	    String path = path(page) + File.separator + "gen";
	    
	    File javaFile = new File(path + File.separator + name(page) + ".java");

		new File(path).mkdirs(); // make sure .java output folder exists
		
		System.out.println(javaFile);
		
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(page), "UTF8"));
		PrintStream out = new PrintStream(new FileOutputStream(javaFile, false), false, "UTF8"); 
		
		boolean found = false;
		
	    String line = null;
	    
	    // state and level are static, so they are reset for each page.
	    state = HTML;
	    level = 0;
	    
	    while ((line = in.readLine()) != null) {
	        if (parse(out, line)) {
	        	found = true;
	        }
	    }
	    
		in.close();
		
		out.flush();
		out.close();
		
		if (!found) { // if there wasn't a single substitution then we won't have a new file
			javaFile.delete();
		}
    }
    
    static boolean parse(PrintStream out, String line) {
    	
    	boolean found = false;
    	
    	int start = line.indexOf(START);
    	int stop = line.indexOf(STOP);
    	
		if (start > -1 && stop > -1) {
			// Each pass hands the rest of the line, beginning at the next marker, to start() or
			// stop(), so several sections on one line are split in order.
			while (start > -1 || stop > -1) { // while we have a start or a stop ...
				
				found = true;
				
				if (start > -1 && stop > -1) { // start and stop are both in the line ...
					
					if (start > stop) { // a stop comes before a start, so print the stop, switch state and update line
						line = stop(out, line, stop);
					} else { // a start comes before a stop, so print the start, switch state and update line
						line = start(out, line, start);
					}
					
					// loop again - if start and/or stop are still > -1 the substitution process will happen again
					
				} else if (start > -1) { // we have a start, but no stop, so we print, change state and return immediately
					start(out, line, start);
					break;
				} else if (stop > -1) { // we have a stop, but no start, so we print, change state and return immediately
					stop(out, line, stop);
					break;
				}
				
				// update start and stop values - calculate new positions of new start and stops ...
				start = line.indexOf(START);
				stop = line.indexOf(STOP);
			}
			
		} else if (start > -1){ // we have a start, but no stop, so we print, change state and return immediately
			start(out, line, start);
			found = true;
		} else if (stop > -1) { // we have a stop, but no start, so we print, change state and return immediately
		
			stop(out, line, stop);
			found = true;
		} else { // there is no start or stop in this line, so we print it in the current state
			println(out, line, state);
		}
		
		return found;
    }
    
    static String start(PrintStream out, String line, int start) {
    	
    	int index = line.indexOf(STOP, start);
    	
		String html = line.substring(0, start);
		// The Java text runs up to the next STOP or to the end of the line, so a section may span
		// several lines.
		String java = line.substring(start + START.length(), index > -1 ? index : line.length());
	
		print(out, html, state);
		
		state = JAVA;
		
		// If text follows the STOP, the output stays on the same line; otherwise it ends with
		// println.
		if (index > -1 && line.length() > index + STOP.length()) {
			print(out, java, state);
		} else {
			println(out, java, state);
		}
		
		// The returned rest starts at the STOP, so the next pass of parse() finds it and switches
		// back to HTML.
		return index > -1 ? line.substring(index) : null;
    }
    
    static String stop(PrintStream out, String line, int stop) {
    	
    	int index = line.indexOf(START, stop);
    	
		String java = line.substring(0, stop);
		String html = line.substring(stop + STOP.length(), index > -1 ? index : line.length());
	
		print(out, java, state);
		
		state = HTML;
		
		if (index > -1 && line.length() > index + START.length()) {
			print(out, html, state);
		} else {
			println(out, html, state);
		}
		
		return index > -1 ? line.substring(index) : null;
    }
    
    static void print(PrintStream out, String line, int type) {
    	print(out, line, type, false);
    }
    
    static void println(PrintStream out, String line, int type) {
    	print(out, line, type, true);
    }
    
    static void print(PrintStream out, String line, int type, boolean ln) {
    	
    	if (line.length() > 0) {
	    	switch (type) {
	    	case HTML:
	    		if (line.trim().length() > 0) { // whitespace-only html produces no output
	    			// Backslashes and quotes are escaped so the HTML fits inside a Java string literal.
	    			out.println(pad(level) + "out.print" + (ln ? "ln" : "") + "(\"" + replace(replace(line, "\\", "\\\\"), "\"", "\\\"") + "\");");
	    		}
	    		break;
	    	case JAVA:
	    		line = line.trim();
	    		if (line.length() > 0) {
		    		int code = code(line);
		    		if (code > 0) {
		    			
		    			if (code == 100) {
		    				level -= 1;
		    			}
		    			
		    			if (code == 300) {
		    				// A line like "} else {" is printed one level out but leaves the depth
		    				// unchanged.
		    				out.println(pad(level-1) + line);
		    			} else {
		    				out.println(pad(level) + line);
		    			}
		    			
		    			if (code == 200) {
		    				level += 1;
		    			}
		    			
		    		} else {
		    			// Code 0 means the line has no braces, comment, semicolon, word "if" or
		    			// trailing operator, so it is printed as an expression.
		    			out.println(pad(level) + "out.print" + (ln ? "ln" : "") + "(" + line + ");");
		    		}
	    		}
	    		break;
	    	}
    	}
    	
    }
    
    /**
     * The order of the checks decides the code: a line with braces never counts as a comment or a
     * statement.
     */
    static int code(String line) {
    	
    	int open = count(line, '{');
    	int close = count(line, '}');
    	
    	if (open - close < 0) {
    		return 100;
    	}
    	
    	if (open - close > 0) {
    		return 200;
    	}
    	
    	if (open > 0 || close > 0) {
    		if (line.indexOf('{') > line.indexOf('}')) {
    			return 300;
    		} else {
    			return 400;
    		}
    	}
    	
    	String trim = line.trim();
    	
    	if (trim.startsWith("//") || trim.indexOf("/*") > -1 || trim.indexOf("*/") > -1)
    		return 500;
    	
    	if (line.indexOf(";") > -1) {
    		return 600;
    	}
    	
    	if (line.matches(".*\\bif\\b.*")) {
    		return 700;
    	}
    	
    	if (line.trim().endsWith("+")) {
    		return 800;
    	}
    	
    	if (line.trim().endsWith("&&")) {
    		return 900;
    	}
    	
    	if (line.trim().endsWith("||")) {
    		return 1000;
    	}
    	
    	return 0;
    }
    
    static int count(String line, char character) {
    	int count = 0;
    	for (int i = line.indexOf(character, 0);
    		 i > -1;
    		 i = line.indexOf(character, i + 1)) {
    		count += 1;
    	}
    	return count;
    }
    
    static String replace(String line, String from, String to) {
		for (int i = line.indexOf(from);
			 i > -1;
			 i = line.indexOf(from, i + to.length())) {
			line = line.substring(0,i) + to + line.substring(i + from.length());
		}
		return line;
    }
    
    static String pad(int level) {
    	StringBuffer padding = new StringBuffer();
    	for (int i = 0; i < level; i++) {
    		padding.append("    ");
    	}
    	return padding.toString();
    }
    
	static List files(File dir) throws FileNotFoundException {
		
		List result = new ArrayList();
		
		// The filter passes every directory, so pages in subfolders are found whatever the
		// folder's own name and time.
		List list = Arrays.asList(dir.listFiles(filter));
		
		Iterator it = list.iterator();
		while (it.hasNext()) {
			File file = (File) it.next();
			if (file.isFile()) {
				result.add(file);
			} else if (file.isDirectory()) {
				result.addAll(files(file));
			}
		}
		
		return result;
	}
    
	static String path(File file) {
		String path = file.getPath();
		// Files from files() always include their directory, so a separator is present.
		path = path.substring(0, path.lastIndexOf(File.separator));
		return path;
	}
	
	static class Filter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			
			if (new File(dir + File.separator + name).isDirectory()) {
				return true;
			}
			
			if (name.endsWith(SUFFIX) &&
				new File(dir + File.separator + name).lastModified() > time) {
				return true;
			}
			
			return false;
		}
	}
	
	static String name(File file) {
		String name = file.getPath();
		// The name runs from the last separator to the first dot after it, so "./my.dir/index.en.html"
		// gives "index".
		name = name.substring(name.lastIndexOf(File.separator) + 1, name.indexOf(".", name.lastIndexOf(File.separator)));
		return name;
	}
    
}
