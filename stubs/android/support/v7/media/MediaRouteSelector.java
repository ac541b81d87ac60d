// Stand-in for the support library's android.support.v7.media.MediaRouteSelector: the set of control
// categories a media router client is interested in.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library's selector, equals and hashCode are not overridden here, so selectors with
 * equal categories still compare unequal.
 */
public final class MediaRouteSelector
{
    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories)
    {
        this.controlCategories = Collections.unmodifiableList(controlCategories);
    }

    public List<String> getControlCategories()
    {
        return controlCategories;
    }

    @Override
    public String toString()
    {
        return "MediaRouteSelector" + controlCategories;
    }

    public static final class Builder
    {
        private final List<String> controlCategories = new ArrayList<String>();

        public Builder addControlCategory(String category)
        {
            if (category == null)
                throw new IllegalArgumentException("category must not be null");
            if (!controlCategories.contains(category))
                controlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build()
        {
            return new MediaRouteSelector(new ArrayList<String>(controlCategories));
        }
    }
}
