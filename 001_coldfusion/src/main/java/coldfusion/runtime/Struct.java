package coldfusion.runtime;

import java.util.LinkedHashMap;

/**
 * A CFML structure: a map of named values, kept in the order they were put.
 */
public class Struct extends LinkedHashMap
{
}
