package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * The contents of contentGuide.json: its folders of sections.
 */
public class ConfigContentGuide extends BaseModel {
    public List<ConfigFolder> sections;
    public List<ConfigEdition> editions;
}
