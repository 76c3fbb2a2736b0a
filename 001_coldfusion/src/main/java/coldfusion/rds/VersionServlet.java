package coldfusion.rds;

import coldfusion.Version;
import coldfusion.security.AuthorizedUser;

/**
 * The RDS command that answers with the server's version string, then the name of the authorized
 * user it ran as, when the request named one.
 */
public class VersionServlet extends RdsServlet
{
    @Override
    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser authUser)
    {
        resp.addMetaData(Version.getVersionString());
        if (authUser != null) {
            resp.addMetaData(authUser.username);
        }
    }
}
