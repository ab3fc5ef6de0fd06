// Stand-in for the outside factory of database open helpers.
package sqldb;

public interface OpenHelperFactory {
    OpenHelper create(OpenHelperConfig config);
}
