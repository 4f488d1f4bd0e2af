// Stand-in for the Cosmic platform (kd.bos): the kinds of display format.
package kd.bos.entity.format;

public enum FormatTypes {
    Date
}
