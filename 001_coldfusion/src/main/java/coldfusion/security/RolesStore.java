package coldfusion.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The administrator roles and the pages each one may open. A role is read from a property whose
 * key is the role's name and whose value lists pages by path, separated by commas; an entry that
 * ends with "/" stands for every page under that folder.
 */
class RolesStore
{
    private final Map<String, List<String>> pagesByRole = new LinkedHashMap<String, List<String>>();

    synchronized void reset()
    {
        pagesByRole.clear();
    }

    synchronized void load(Properties roles)
    {
        for (Iterator<String> i = roles.stringPropertyNames().iterator(); i.hasNext();) {
            String role = i.next();
            List<String> pages = new ArrayList<String>();
            for (String page : roles.getProperty(role).split(",")) {
                if (page.trim().length() > 0) {
                    pages.add(page.trim());
                }
            }
            pagesByRole.put(role, pages);
        }
    }

    synchronized List getAllRoles()
    {
        return new ArrayList<String>(pagesByRole.keySet());
    }

    /**
     * The roles that list the page itself, or null if none does.
     */
    synchronized ArrayList getRolesAllowedForPage(String page)
    {
        ArrayList<String> roles = new ArrayList<String>();
        for (Map.Entry<String, List<String>> entry : pagesByRole.entrySet()) {
            if (entry.getValue().contains(page)) {
                roles.add(entry.getKey());
            }
        }
        return roles.isEmpty() ? null : roles;
    }

    /**
     * The roles that list a folder the page lies in, or null if none does.
     */
    synchronized ArrayList getRolesAllowedForPagePath(String page)
    {
        ArrayList<String> roles = new ArrayList<String>();
        for (Map.Entry<String, List<String>> entry : pagesByRole.entrySet()) {
            for (String path : entry.getValue()) {
                if (path.endsWith("/") && page.startsWith(path)) {
                    roles.add(entry.getKey());
                    break;
                }
            }
        }
        return roles.isEmpty() ? null : roles;
    }
}
