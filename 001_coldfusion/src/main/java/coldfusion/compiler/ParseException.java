/*
 * Carries a CFML parse or compile failure together with where it happened: the failing token, the
 * last token read before it, and the page file. From these it reports line, column, escaped token
 * text and a tag-context entry. Positions can be filled in late: wrap and patchPagePosition pass
 * an existing ParseException through and set only the token or file still missing, while any other
 * exception is wrapped in CompilerExceptionWrapper. Further ParseExceptions can be attached as
 * annotations, and getDetail appends their messages and details after its own.
 */
package coldfusion.compiler;

import coldfusion.runtime.ExceptionInformation;
import coldfusion.runtime.TemplateException;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Vector;

public class ParseException extends TemplateException {

    /**
     * The token where parsing failed; getTokenText, getLine and getColumn read it and fall back to
     * a placeholder text or -1 when it is null.
     */
    protected Token                errorToken         = null;
    /**
     * The last token accepted before the failure, read by the getKnown methods with the same
     * fallbacks.
     */
    protected Token			   	   currentToken       = null; 
    private	  File				   pageFile;
    /**
     * Attached ParseExceptions, created on the first addAnnotation; while null, getDetail returns
     * the plain inherited detail.
     */
    private   Vector			   annotations		  = null;
    
    /**
     * The parser hands over its current token, so the failing token is the one after it, reached
     * through next, while the current token itself is kept as the last known position.
     */
    ParseException(Token errorTokenVal, int[][] expectedTokenSequencesVal, String[] tokenImageVal) {
		this();
	    if (errorTokenVal != null) {
            this.currentToken = errorTokenVal;
            this.errorToken = errorTokenVal.next;
	    }
	   /**
	    * An unexpected start tag token is recorded as an annotation of this exception
	    */
	    if(this.errorToken.kind == 1)
	    	addAnnotation(new UnexpectedStartTagException(this.errorToken));
    }
    
    protected ParseException(Token t) {
		this();
		this.errorToken = t;
    }
    ParseException() {}

    public class  UnexpectedStartTagException extends ParseException {
    	UnexpectedStartTagException(Token startToken) {
    		super(startToken);
    	}
    }  

    public class  StartAnnotations extends ParseException {
    	StartAnnotations() {    		
    	}
    }  
    /**
     * Takes its position from the node's start token and, through patchPagePosition, the page file
     * from the node's translation context.
     */
    private ParseException(Exception ex, Node n) {
        super(ex);
        errorToken = n.getStartToken();
		patchPagePosition(n);
	}

    public String getTokenText() {
		if (errorToken != null) {
	            return add_escapes(errorToken.image);
		}
	    return "&lt;unknown parse element&gt;";
    }

    public int getLine() {
	    if (errorToken != null) {
                return errorToken.beginLine;
	    }
	    return -1;
    }

    public int getColumn() {
	    if (errorToken != null) {
	        return errorToken.beginColumn;
	    }
	    return -1;
    }

    public String getKnownText() {
		if (currentToken != null) {
	            return add_escapes(currentToken.image);
		}
	    return "&lt;unknown&gt;";
    }

    public int getKnownLine() {
	    if (currentToken != null) {
                return currentToken.beginLine;
	    }
	    return -1;
    }

    public int getKnownColumn() {
	    if (currentToken != null) {
	        return currentToken.beginColumn;
	    }
	    return -1;
    }
    
    public Token _getErrorToken() {
		return errorToken;
	}

    public void _setPageFile(File file) {
		pageFile = file;
	}
	
	public File _getPageFile() {
		return pageFile;
	}

	/**
	 * Starts from the generic exception information and, when the page file is known, puts a
	 * SYNTAX entry with template path, line and column at index 0, so the parse location comes
	 * before every other entry.
	 */
	public ExceptionInformation getTagContext() {
    	ExceptionInformation result = new ExceptionInformation(this);

    	if (pageFile != null) {
    		Map newEntry = new FastHashtable();
    		newEntry.put("TEMPLATE", pageFile.getPath());
    		newEntry.put("TYPE", "SYNTAX");
    		newEntry.put("LINE", new Integer(getLine()));
    		newEntry.put("COLUMN", new Integer(getColumn()));
    		result.insertElementAt(newEntry, 0);
    	}

        return result;
    }
	
	/**
	 * Builds the detail as own detail, then the StartAnnotations message, then each annotation's
	 * message and detail, then a closing </ul>; an annotation with annotations of its own expands
	 * them the same way through its own getDetail.
	 */
	public String getDetail() {
		if (annotations != null) {
			StringBuffer result = new StringBuffer(super.getDetail());
			result.append(new StartAnnotations().getMessage());
			int count = annotations.size();
			for (int i = 0; i < count; ++i) {
				ParseException nextAnnotation =
					(ParseException) annotations.elementAt(i);
				result.append(nextAnnotation.getMessage());
				result.append(nextAnnotation.getDetail());
			}
			result.append("</ul>");
			return result.toString();
		} else
			return super.getDetail();
	}
	
	void addAnnotation(ParseException annotation) {
		if (annotations == null)
			annotations = new Vector();
		annotations.add(annotation);
	}
    
	public String snippet = null;
    public void setSnippet(String s) {
    	snippet = s;
    }
    
    public void setStartToken(Token t) {
    	errorToken = t;
    }
    
    /**
     * patches page file and start token for position in page -  
     * doesn't change it if already defined
     */
    public void patchPagePosition(Node n, Token t) {
    	// Fills only fields that are still null, so a position set closer to the failure survives
    	// when an outer node wraps the same exception again.
    	if (errorToken == null) errorToken = t;
    	if (pageFile == null) 
    		pageFile = n.getTranslationContext().getPageFile();
    }
    public void patchPagePosition(Node n) {
    	patchPagePosition(n, n.getStartToken());
    }
    

    /**
     * Used to convert raw characters to their escaped version
     * when these raw version cannot be used as part of an ASCII
     * string literal.
     */
    public static String add_escapes(String str) {
	      StringBuffer retval = new StringBuffer();
	      for (int i = 0; i < str.length(); i++) {
	        retval.append(escapeChar(str.charAt(i)));
	      }
	      return retval.toString();
     }
    
    /**
     * Turns one character into text that can stand in a string literal and in HTML: the listed
     * control and quote characters get backslash escapes, angle brackets become entities, and
     * anything else outside 0x20 to 0x7e becomes a four-digit hex escape.
     */
    public static String escapeChar(char curChar) {
    	String result;
        switch(curChar)
        {
           case 8 :
              result = "\\b";
              break;
           case 9 :
              result = "\\t";
              break;
           case 10 :
              result = "\\n";
              break;
           case 12 :
              result = "\\f";
              break;
           case 13 :
              result = "\\r";
              break;
           case '"' :
              result = "\\\"";
              break;
           case '\'' :
              result = "\\\'";
              break;
           case '\\' :
              result = "\\\\";
              break;
           case '<' :
              result = "&lt;";
              break;
           case '>' :
              result = "&gt;";
              break;
           default :
              if ((curChar < 0x20) || (curChar > 0x7e)) {
                 // Padding with zeros and keeping the last four digits gives a fixed width; for
                 // 0xe9 the string is 0000e9, so 00e9 follows the backslash-u prefix.
                 String s = "0000" + Integer.toString(curChar, 16);
            result = "\\u" + s.substring(s.length() - 4, s.length());
          } else {
                 result = String.valueOf(curChar);
          }
              break;
        }
        return result;
    }

    /**
     * Keeps the non-parse exception so its class name, message and stack trace can be reported,
     * while the node supplies the page file; the explicit token then replaces the node's start
     * token as the error position.
     */
    public static class CompilerExceptionWrapper extends ParseException {
    	private Throwable t;
        CompilerExceptionWrapper(Exception t, Node n, Token errorToken) {
	        super(t, n);
	        this.t = t;
	        this.errorToken = errorToken;
	    }
        
        public String getWrappedClassName() {
            return t.getClass().getName();
        }
        
        public String getWrappedMessage() {
        	return t.getMessage();
        }
        
        public String getWrappedStackTrace() {
            StringWriter w = new StringWriter();
            PrintWriter p = new PrintWriter(w);
    		t.printStackTrace(p);
    		return w.toString();
        }
    }

	public static ParseException wrap(Exception ex, Node n) {
    	return wrap(ex, n, n.getStartToken());
	}
	
	/**
	 * An existing ParseException comes back as the same object with only its missing position data
	 * filled in; any other exception gets a new wrapper.
	 */
	public static ParseException wrap(Exception ex, Node n, Token t) {
    	ParseException result;
    	if (ex instanceof ParseException) {
    		result = (ParseException) ex;
    		result.patchPagePosition(n, t);
    	} else {
    		result = new CompilerExceptionWrapper(ex, n, t);
    	}
    	
    	return result;
	}
}
