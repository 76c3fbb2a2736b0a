package coldfusion.security;

/**
 * How an administrator's client certificate is found in a request: in the CGI variable, or in a
 * request header, and how its subject is matched to a user name (exact or cn).
 */
public class ClientCertAuthenticationMappingConfig
{
    private boolean useCGI;
    private String subjectHeader;
    private String matchCriteria;

    public boolean isUseCGI()
    {
        return useCGI;
    }

    public void setUseCGI(boolean useCGI)
    {
        this.useCGI = useCGI;
    }

    public String getSubjectHeader()
    {
        return subjectHeader;
    }

    public void setSubjectHeader(String subjectHeader)
    {
        this.subjectHeader = subjectHeader;
    }

    public String getMatchCriteria()
    {
        return matchCriteria;
    }

    public void setMatchCriteria(String matchCriteria)
    {
        this.matchCriteria = matchCriteria;
    }
}
