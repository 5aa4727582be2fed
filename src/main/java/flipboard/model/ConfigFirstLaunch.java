package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * The contents of the first-launch config file (firstLaunchFeedDirect.json): the sections offered
 * to a new user to pick from, and those subscribed for them by default.
 */
public class ConfigFirstLaunch extends BaseModel {
    public List<FirstRunSection> SectionsToChooseFrom;
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> TopicPickerDefaultSections;
}
