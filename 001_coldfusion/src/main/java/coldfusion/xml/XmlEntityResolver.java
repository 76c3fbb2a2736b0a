package coldfusion.xml;

import java.io.StringReader;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  Class handler for XML Document Entity Resolver
 */
public class XmlEntityResolver extends DefaultHandler 
    {
    /**
     * The Schema (to be) returned by resolve Entity
     */
    private String schema;
    
    /**
	*   Whether XML External Entities (XXE) are resolved
	*/	    
    private boolean allowXXE = false;
    
    /**
     * Constructor with an empty Schema
     */
    public XmlEntityResolver() 
        { 
        this.schema = ""; 
        }
      
    /**
     * Constructor with Schema
     */
    public XmlEntityResolver(String XmlSchema) 
        { 
        this.schema = XmlSchema; 
        }    
    
    public String getSchema() 
        { 
        return this.schema; 
        }
    
    /** Whether XML External Entities (XXE) are resolved **/
    public boolean isAllowXXE() 
        {
        return this.allowXXE;
        }
        
    /**
    * Enables or disables resolving of XML External Entities (XXE)
    * Default value false
    */
    void setAllowXXE(boolean allowXXE) 
        {
        this.allowXXE = allowXXE;    
        }   
    /**
     *  Resolve XML Entity
     */
    @Override
    public InputSource resolveEntity(String publicID, String SystemID) throws SAXException
        {
        InputSource rc = null;
        
        // With no schema, the entity is read from its own system ID only when XXE is allowed.
        if (StringUtils.isBlank(this.schema)) 
            {
			/**
			* External entities are disabled: parse against an empty stream instead.
			**/
            if(!allowXXE){
                // SAX treats a null return as "resolve normally", so an empty source is what keeps
                // external content out.
                return new InputSource(new StringReader(""));
            }
            try 
                {
                // A failure leaves rc null, and the parser then uses its default resolution.
                rc = new InputSource(XmlProcessor.getXMLReader(SystemID));
                }
             catch (Throwable t)
                {
                // Don't care if we can't find a schema
                }
            } 
        else 
            {  
            // A set schema is returned for every entity, whatever its IDs or allowXXE.
            rc = new InputSource(XmlProcessor.getXMLReader(this.schema));
            }

        return rc;
        }
    }
