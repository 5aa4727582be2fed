package flipboard.service;

/**
 * A drawer item that holds sections of a service and is kept in a table of the users database,
 * such as a service account (see ContentDrawerListItem.getStorageKey and getAccountId).
 */
public interface SectionContainer {
}
