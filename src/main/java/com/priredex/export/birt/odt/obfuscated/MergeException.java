/*
 * Checked exception raised when two cells cannot be combined into a merged cell; it carries only a
 * message.
 */
package com.priredex.export.birt.odt.obfuscated;

/**
 * Merge exception
 */
final class MergeException extends Exception
{
    private static final long serialVersionUID = -6578159961299646926L;

    MergeException(String message)
    {
        super(message);
    }
}
