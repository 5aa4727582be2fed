package flipboard.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the content guide (item type 3): a titled group of sections. Its children are the
 * rows it drills down to: its sections, as read, plus what the guide adds in front of them.
 */
@JsonAdapter(ConfigFolder.ChildrenReader.class)
public class ConfigFolder extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;
    /** The group this folder belongs to, such as "new", "exploreSpotlight" or "_favorites_". */
    public String groupid;
    /** The path that opens this folder in the guide. */
    public String remoteid;
    /** The header shown over the folder's list instead of its title, when set. */
    public String categoryTitle;
    public transient List<ContentDrawerListItem> children;

    public boolean isGroup(String group) {
        return group.equals(groupid);
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        if (children == null) {
            children = new ArrayList<ContentDrawerListItem>(sections == null ? new ArrayList<ConfigSection>() : sections);
        }
        return children;
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    @Override
    public int getItemType() {
        return 3;
    }

    /**
     * Fills the children of each folder read from JSON, so that the guide can add rows to them
     * at once.
     */
    static final class ChildrenReader implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    T value = delegate.read(in);
                    if (value != null) {
                        ((ConfigFolder) value).getChildren();
                    }
                    return value;
                }
            };
        }
    }
}
