/*
 * Works out who the current request's user is and which roles they hold, using two sources: a
 * per-request security table and the servlet container's own login. getAuthMap finds the table on
 * the current FusionContext. If none is there, it asks SecurityScopeTracker, first by page context
 * and then from the session, and stores any table it finds back on the context so later calls in
 * the same request skip the lookup. Name and role checks try the table first and fall back to the
 * HttpServletRequest. The table's keys are the role names.
 */
package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class UserUtils {
	
	/**
	 * Falls back to the container's remote user only when the table's user name is empty; a null
	 * remote user becomes "".
	 */
	public static final String getAuthUser() {
		String			user = cflogin_GetAuthUser();
		
		if (user.equals("")) {
			PageContext			pageContext = FusionContext.getCurrent().pageContext;
			
			user = ((HttpServletRequest)pageContext.getRequest()).getRemoteUser();
		}
		
		if (user == null)
			user = "";
		
		return user;
	}

	/**
	 * The table is checked first, so the container is asked only when the table check fails; role
	 * must be non-null because toString is called on it.
	 */
	public static final boolean isUserInRole(Object role) {
		PageContext			pageContext = FusionContext.getCurrent().pageContext;
		
		return 	  cflogin_IsUserInRole(role) || 
					  ((HttpServletRequest)pageContext.getRequest()).isUserInRole(role.toString());
	}
	
	/**
	 * Any one match is enough; tokens are trimmed, so "admin, editor" checks "admin" and then
	 * "editor". An empty string yields no tokens and returns false.
	 */
	public static final boolean isUserInAnyRole(String roles) {
		StringTokenizer st = new StringTokenizer(roles, ",");
		
		while(st.hasMoreTokens()) {
			String role = st.nextToken().trim();
			if (isUserInRole(role))
				return true;
		}
		
		return false;
	}

	/**
	 * Stops at the first element that passes isUserInRole; an empty list returns false.
	 */
	public static final boolean isUserInRoleList(List roles) {
		boolean inRole = false;
		
		for (int i = 0; i < roles.size(); i++) {
			if ( isUserInRole(roles.get(i)) ) {
				inRole = true;
				break;
			}
		}
		
		return inRole;
	}
	
	/**
	 * Requires every listed role to be a key in the table, so "a,b" needs both. A role of "" gives
	 * an empty list and returns true whenever a table exists.
	 */
	private static final boolean cflogin_IsUserInRole(Object role) {
		Map namesm = getAuthMap();
		
		if (namesm == null) {
			return false;
		}

		List groups = getGroups(role);

		if (groups == null) {
			return false;
		}
		
		Iterator itr = groups.iterator();
		while(itr.hasNext()) {
			if (!namesm.containsKey(itr.next())) {
				return false;
			}
		}

		return true;
	}

	
	/**
	 * String tokens are not trimmed, so "a, b" yields "a" and " b". A List is returned as it is,
	 * and any other type gives null.
	 */
	private static List getGroups(Object groups) {
		ArrayList		_groups = new ArrayList(25);
		
		if ( groups instanceof String ) {
			StringTokenizer stok = new StringTokenizer((String)groups, ",");
			
			while (stok.hasMoreElements())
				_groups.add(stok.nextElement());
		} else if ( groups instanceof List )
			return (List) groups;
		else
			return null;
		
		return _groups;
	}

	private static final String cflogin_GetAuthUser() {
		SecurityTable tab = getAuthMap();
		
		if (tab != null)
			return tab.getUserName();
		else
			return "";
	}
	
	private static final SecurityTable	getAuthMap() {
		FusionContext 	current = FusionContext.getCurrent();
		SecurityTable stab = current.getSecureTable();
		
		if (stab == null) {
			PageContext			pageContext = current.pageContext;
			
			stab = SecurityScopeTracker.getInstance().getSecurity(pageContext);
			
			if (stab == null)
				stab = SecurityScopeTracker.getInstance().getSecurityTableFromSession(pageContext);
			if (stab != null)
				current.setSecureTable(stab);
		}
		
		return stab;
	}

	/**
	 * Joins the table's keys with commas in the key set's iteration order; returns "" when there
	 * is no table.
	 */
	public static final String getUserRoles() {
		SecurityTable 	tab = getAuthMap();
		
		if (tab == null)
			return "";
		
		StringBuffer roleListBuf = new StringBuffer(4);
		String comma = "";
		Iterator iter = tab.keySet().iterator();
		
		while (iter.hasNext()) {
			String role = (String) iter.next();
			
			roleListBuf.append(comma).append(role);
			comma = ",";
		}	

		return roleListBuf.toString();
	}
}
