package coldfusion.sql;

import java.security.BasicPermission;

/**
 * The permission to use a data source, by name; "*" allows all.
 */
public class DataSourcePermission extends BasicPermission
{
    private static final long serialVersionUID = 1L;

    public DataSourcePermission(String name)
    {
        super(name);
    }
}
