// Stand-in for the helperkit library's ApplicationUser, which can't be had: the app stores it as
// JSON and calls none of its members.
package za.co.immedia.helperkit.model;

public class ApplicationUser {
}
