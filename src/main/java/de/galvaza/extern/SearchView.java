/*
 * Empty class that has no members and no behaviour.
 */
package de.galvaza.extern;

public class SearchView
{
}
