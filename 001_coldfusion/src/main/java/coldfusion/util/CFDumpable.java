package coldfusion.util;

/**
 * An object that a dump shows as its metadata under a label.
 */
public interface CFDumpable
{
    Object getMetadata();

    String getLabel();
}
