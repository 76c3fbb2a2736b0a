package coldfusion.rds;

/**
 * Names shared by the RDS servlets and their requests and responses: the request parameters
 * that carry the client's credentials over HTTP.
 */
public interface RdsGlobals
{
    String USERNAME_PARAM = "username";
    String PASSWORD_PARAM = "password";
}
