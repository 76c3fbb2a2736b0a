package coldfusion.security;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;

import java.io.IOException;
import java.util.List;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.ValidationErrorList;
import org.owasp.esapi.Validator;
import org.owasp.esapi.errors.EncodingException;
import org.owasp.esapi.errors.ValidationException;

/**
 * Utility functions to access ESAPI, use this instead of the ESAPI functions directly
 *
 */

public class ESAPIUtils {
    public static class DecodingUtilException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    public static class EncodingUtilException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    public static class ValidationUtilException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    private static Encoder encoder = ESAPI.encoder();
    private static Validator validator = ESAPI.validator();

    // validation types
    public static final String CFCONTAINER_ID_TYPE = "CFContainerID";
    public static final String GOOGLEMAPAPI = "GOOGLEMAPAPI";
    public static final String CFFORMSCRIPTSRC = "CFFORMSCRIPTSRC";
    public static final String ORMSEARCHDIR = "ORMSEARCHDIR";
    public static final String JSONPREFIX = "JSONPREFIX";

    static void loadESAPIUtils() {
        if (encoder == null)
            encoder = ESAPI.encoder();
        if (validator == null)
            validator = ESAPI.validator();
    }

    /**
     * Decodes HTML entities in the input.
     *
     * @return decoded string
     */
    public static String decodeForHTML(String inputString) throws EncodingUtilException {
        if (inputString != null && inputString.length() > 0)
            inputString = encoder.decodeForHTML(inputString);
        return inputString;
    }

    /**
     * Decodes a base64 string.
     *
     * @return decoded string
     */
    public static String decodeFromBase64(String inputString) throws EncodingUtilException {
        if (inputString != null && inputString.length() > 0) {
            try {
                inputString = new String(encoder.decodeFromBase64(inputString));
            } catch (IOException e) {
                CFLogs.ESAPI_LOG.error(e);
                throw new DecodingUtilException();
            }
        }
        return inputString;
    }

    /**
     * Decodes a URL encoded string.
     *
     * @return decoded string
     */
    public static String decodeFromURL(String inputString) throws EncodingUtilException {
        if (inputString != null && inputString.length() > 0) {
            try {
                inputString = encoder.decodeFromURL(inputString);
            } catch (EncodingException e) {
                CFLogs.ESAPI_LOG.error(e);
                throw new EncodingUtilException();
            }
        }
        return inputString;
    }

    /**
     * Encodes the input for CSS, optionally canonicalizing it first.
     *
     * @return encoded string
     */
    public static String encodeForCSS(String inputString, boolean canonicalize) {
        if (inputString != null && inputString.length() > 0) {
            if (canonicalize)
                inputString = encoder.canonicalize(inputString, false);
            inputString = encoder.encodeForCSS(inputString);
        }
        return inputString;
    }

    /**
     * Encodes the input for an LDAP distinguished name, optionally canonicalizing it first.
     *
     * @return encoded string
     */
    public static String encodeForDN(String inputString, boolean canonicalize) {
        if (inputString != null && inputString.length() > 0) {
            if (canonicalize)
                inputString = encoder.canonicalize(inputString, false);
            inputString = encoder.encodeForDN(inputString);
        }
        return inputString;
    }

    /**
     * Encodes the input for HTML, optionally canonicalizing it first.
     *
     * @return encoded string
     */
    public static String encodeForHTML(String inputString, boolean canonicalize) {
        if (inputString != null && inputString.length() > 0) {
            if (canonicalize)
                inputString = encoder.canonicalize(inputString, false);
            inputString = encoder.encodeForHTML(inputString);
        }
        return inputString;
    }

    /**
     * Encodes the input for an HTML attribute, optionally canonicalizing it first.
     *
     * @return encoded string
     */
    public static String encodeForHTMLAttribute(String inputString, boolean canonicalize) {
        if (inputString != null && inputString.length() > 0) {
            if (canonicalize)
                inputString = encoder.canonicalize(inputString, false);
            inputString = encoder.encodeForHTMLAttribute(inputString);
        }
        return inputString;
    }

    /**
     * Encodes a file path for an HTML attribute, without canonicalizing it.
     *
     * @return encoded string
     */
    public static String encodeForHTMLAttributeFilePath(String inputString) {
        if (inputString != null && inputString.length() > 0)
            inputString = encoder.encodeForHTMLAttribute(inputString);
        return inputString;
    }

    /**
     * Encodes a file path for HTML, without canonicalizing it.
     *
     * @return encoded input
     */
    public static String encodeForHTMLFilePath(String inputString) throws EncodingUtilException {
        if (inputString != null && inputString.length() > 0)
            inputString = encoder.encodeForHTML(inputString);
        return inputString;
    }

    /**
     * Encodes the input for JavaScript, optionally canonicalizing it first.
     *
     * @return encoded string
     */
    public static String encodeForJavaScript(String inputString, boolean canonicalize) {
        if (inputString != null && inputString.length() > 0) {
            if (canonicalize)
                inputString = encoder.canonicalize(inputString, false);
            inputString = encoder.encodeForJavaScript(inputString);
        }
        return inputString;
    }

    /**
     * Encodes the input for an LDAP query, optionally canonicalizing it first.
     *
     * @return encoded string
     */
    public static String encodeForLDAP(String inputString, boolean canonicalize) {
        if (inputString != null && inputString.length() > 0) {
            if (canonicalize)
                inputString = encoder.canonicalize(inputString, false);
            inputString = encoder.encodeForLDAP(inputString);
        }
        return inputString;
    }

    /**
     * Encodes the input for a URL, optionally canonicalizing it first.
     *
     * @return encoded string
     */
    public static String encodeForURL(String inputString, boolean canonicalize) throws EncodingUtilException {
        if (inputString != null && inputString.length() > 0) {
            try {
                if (canonicalize)
                    inputString = encoder.canonicalize(inputString, false);
                inputString = encoder.encodeForURL(inputString);
            } catch (EncodingException e) {
                CFLogs.ESAPI_LOG.error(e);
                throw new EncodingUtilException();
            }
        }
        return inputString;
    }

    /**
     * Encodes the input for XML, optionally canonicalizing it first.
     *
     * @return encoded string
     */
    public static String encodeForXML(String inputString, boolean canonicalize) {
        if (inputString != null && inputString.length() > 0) {
            if (canonicalize)
                inputString = encoder.canonicalize(inputString, false);
            inputString = encoder.encodeForXML(inputString);
        }
        return inputString;
    }

    /**
     * Validates the input against the given validation type, logging and
     * throwing on any validation error.
     */
    public static String getValidateInput(String input, String type, int maxLength) throws ValidationUtilException {
        if ((input == null) || (type == null))
            throw new ValidationUtilException();

        ValidationErrorList errors = new ValidationErrorList();
        String validInput = validator.getValidInput(type, input, type, maxLength, false, errors);
        List<ValidationException> errorList = errors.errors();
        if (errorList != null && errorList.size() > 0) {
            for (ValidationException validationException : errorList)
                CFLogs.ESAPI_LOG.error(validationException);
            throw new ValidationUtilException();
        } else
            return validInput;
    }

    /**
     * Canonicalizes the input.
     *
     * @return canonicalized string
     */
    public static String canonicalize(String inputString, boolean restrictMultiple, boolean restrictMixed) {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.canonicalize(inputString, restrictMultiple, restrictMixed);
        }
        return inputString;
    }

}
