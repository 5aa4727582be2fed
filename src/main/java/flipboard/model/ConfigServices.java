package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * The contents of services.json: the services the app can show, and those that save articles to
 * read later.
 */
public class ConfigServices extends BaseModel {
    public List<ConfigService> services;
    public List<ConfigService> readLaterServices;
}
