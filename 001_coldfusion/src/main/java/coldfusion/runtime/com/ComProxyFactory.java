/*
 * Builds a COM proxy from a property map by reading the action (CREATE when absent, then
 * upper-cased), page context, context, server, domain and credentials, and passing them to a
 * ComProxy. With a Java security manager installed, the caller must first pass the
 * CREATE_COM_OBJECT permission check, and the proxy is then constructed inside a privileged block.
 * Exceptions become ComObjectInstantiationException, except access-control denials, which
 * propagate unchanged.
 */
package coldfusion.runtime.com;

import coldfusion.runtime.Invokable;
import coldfusion.runtime.ProxyFactory;
import coldfusion.server.ServiceFactory;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.servlet.jsp.PageContext;

public class ComProxyFactory extends ProxyFactory {

    public Invokable getProxy(final String className, Map propMap) throws Throwable {
        String action = (String)propMap.get("action");
        if (action == null)
        {
            action = "CREATE";
        }
	    final PageContext pageContext = (PageContext) propMap.get( "pageContext" );
	    final String context = (String)propMap.get( "context" );
	    final String server = (String)propMap.get( "server" );
	    final String domain = (String)propMap.get( "domain" );
	    final String username = (String)propMap.get( "username" );
	    final String password = (String)propMap.get( "password" );
	    // Upper-casing means a lower-case value such as "create" reaches ComProxy as "CREATE".
	    final String Action = action.toUpperCase();

        try {
            SecurityManager sm = System.getSecurityManager();
            if (sm == null)
            {
                return new ComProxy(className, context, server, domain,username,password,Action,pageContext);
            }
            else
            {
                ServiceFactory.getSecurityService().checkPermission(coldfusion.security.SecurityManager.CREATE_COM_OBJECT);
                
                return (Invokable)AccessController.doPrivileged(new PrivilegedExceptionAction()
                {
                    public Object run() throws Exception {
                            return new ComProxy(className, context, server, domain,username,password,Action,pageContext);
                    }
                });
            }
        }
        catch (PrivilegedActionException e){
            // Unwraps the exception thrown from run() so the wrapper carries the ComProxy failure,
            // not the privileged-action envelope.
            throw new ComObjectInstantiationException(e.getException());
        }
        catch (ComObjectInstantiationException e) {
            // Rethrown as-is so the generic Exception handler below does not wrap it twice.
            throw e;
        } catch (AccessControlException ace)
        {
            // Permission denials keep their own type rather than being reported as instantiation
            // failures.
            throw ace;
        }
        catch (Exception ex) {
            throw new ComObjectInstantiationException(ex);
        }
    }


}
