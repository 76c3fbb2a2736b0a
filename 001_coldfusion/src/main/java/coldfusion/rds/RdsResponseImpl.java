package coldfusion.rds;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * An RDS response written to an HTTP response as plain UTF-8 text lines: the error code (0 when
 * the command ran), the error message (an empty line when there is none), then one line for each
 * metadata value in the order they were added.
 */
public class RdsResponseImpl implements RdsResponse
{
    /** The code of a command that failed with an exception. */
    private static final int COMMAND_FAILED = -1;

    private HttpServletResponse response;
    private int errorCode;
    private String errorMessage;
    private final List<String> metaData = new ArrayList<String>();

    public void init(HttpServletResponse response)
    {
        this.response = response;
    }

    public void setError(int code, String message, Throwable cause)
    {
        errorCode = code;
        errorMessage = message;
    }

    public void setError(Throwable cause)
    {
        setError(COMMAND_FAILED, String.valueOf(cause), cause);
    }

    public void addMetaData(String value)
    {
        metaData.add(value);
    }

    public void finish() throws IOException
    {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.print(errorCode + "\n" + (errorMessage == null ? "" : errorMessage) + "\n");
        for (String value : metaData) {
            out.print(value + "\n");
        }
        out.flush();
    }

    public void reset()
    {
        response = null;
        errorCode = 0;
        errorMessage = null;
        metaData.clear();
    }
}
