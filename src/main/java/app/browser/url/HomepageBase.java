/*
 * Declares no members, so it adds only a type.
 */
package app.browser.url;

public class HomepageBase 
{
}
