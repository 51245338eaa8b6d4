/*
 * Declares an empty public class with no fields or methods.
 */
package cz.talriria.android.gui;

public class Main
{
}
