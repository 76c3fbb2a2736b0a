/*
 * Supplies the logged-in user's name, password and roles from inside a login body. doStartTag
 * turns the roles into a SecurityTable and hands it, together with the name and password, to the
 * enclosing AuthenticateTag. When there is no enclosing tag, it sets the table directly on the
 * filter context.
 */
package coldfusion.tagext.security;

import coldfusion.runtime.Cast;
import coldfusion.runtime.SecurityTable;
import coldfusion.tagext.GenericTag;
import coldfusion.util.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class UserTag extends GenericTag {

    String _username;
    String _password;
    AuthenticateTag _auth;
    Object _roles;

    @Override
    public void release() {
        _username = null;
        _password = null;
        _roles = null;
        _auth = null;
    }

    @Override
    public int doStartTag() {
        _auth = (AuthenticateTag) findAncestorWithClass(this,
                                                        AuthenticateTag.class);

        setRoles();

        return EVAL_PAGE;
    }

    private void setRoles() {

        List grps;
        // A List is used as given; anything else is cast to a string and split on commas, so
        // "admin,user" gives two entries, and the tokens are not trimmed.
        if (_roles instanceof List) {
            grps = (List) _roles;
        } else {
            grps = new ArrayList(25);
            StringTokenizer stok = new StringTokenizer(Cast._String(_roles),
                    ",");
            while (stok.hasMoreElements()) {
                grps.add(stok.nextElement());
            }
        }
        SecurityTable tab = listToMap(grps);

        tab.setUserName(_username);
        tab.setPassword(_password);

        if (_auth != null) {
            String authName = _auth.getName();
            // A name different from the one AuthenticateTag started with flags the credentials as
            // changed, so a new token is built at end tag.
            if (authName != null && _username != null && !authName.equals(_username))
            	_auth.setCredentialsUpdated(true);
            _auth.setName(_username);
            _auth.setPassword(_password);
            _auth.setRoles(tab);
        } else {
            // Without an enclosing tag, the table applies only to this request; no token, session
            // entry or cookie is written.
            fContext.setSecureTable(tab);
        }
    }

    public void setRoles(Object groups) {
        _roles = groups;
    }

    public void setName(String username) {
        _username = username;
    }

    public void setPassword(String password) {
        _password = password;
    }

    private SecurityTable listToMap(List ls) {
        if (ls == null) {
            return null;
        }

        // The table is created holding the username, and MapUtils fills it from the role list.
        SecurityTable m = new SecurityTable();
        m.setUserName(_username);
        return (SecurityTable) MapUtils.listToMap(ls, m);
    }

}
