// Stand-in for the support library's android.support.v7.media.MediaRouter: discovery of media routes
// (cast devices) on the network. The "network" is this machine: a test or the launcher puts routes
// on it with the static addRoute / removeRoute (com.google.android.gms.cast.ReceiverDevice does so for
// cast devices). While a callback asks for discovery, every route on the network becomes known to
// the router and is announced; known routes stay listed until they leave the network. Callbacks run
// on the main thread.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MediaRouter
{
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static final List<RouteInfo> network = new ArrayList<RouteInfo>();
    private static MediaRouter instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RouteInfo defaultRoute =
        new RouteInfo("DEFAULT_ROUTE", "Phone", null, new Bundle(), true, Arrays.asList(MediaControlIntent.CATEGORY_LIVE_AUDIO));
    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final List<CallbackRecord> callbacks = new ArrayList<CallbackRecord>();

    private MediaRouter()
    {
        routes.add(defaultRoute);
    }

    public static synchronized MediaRouter getInstance(Context context)
    {
        if (context == null)
            throw new IllegalArgumentException("context must not be null");
        if (instance == null)
            instance = new MediaRouter();
        return instance;
    }

    // * host side: routes on the network ***************************************************************

    /**
     * Puts a route on the network (replacing one with the same id). It becomes known to the router
     * at once if discovery is running, otherwise at the next discovery. A route supports each
     * category listed and, for a listed category C, every category "C/...".
     */
    public static RouteInfo addRoute(String id, String name, String description, Bundle extras, String... controlCategories)
    {
        RouteInfo route = new RouteInfo(id, name, description, extras == null ? new Bundle() : extras, false, Arrays.asList(controlCategories));
        removeRoute(id);
        MediaRouter router;
        synchronized (MediaRouter.class)
        {
            network.add(route);
            router = instance;
        }
        if (router != null)
            router.discover();
        return route;
    }

    /**
     * Takes a route off the network; if the router knew it, it is removed and announced as removed.
     */
    public static void removeRoute(String id)
    {
        MediaRouter router;
        synchronized (MediaRouter.class)
        {
            removeFromNetwork(id);
            router = instance;
        }
        if (router != null)
            router.forget(id);
    }

    /**
     * Changes the description of a route (e.g. what a cast device is casting) and announces the
     * change.
     */
    public static void setRouteDescription(String id, String description)
    {
        MediaRouter router;
        RouteInfo changed = null;
        synchronized (MediaRouter.class)
        {
            for (RouteInfo route : network)
            {
                if (route.id.equals(id))
                {
                    route.description = description;
                    changed = route;
                }
            }
            router = instance;
        }
        if (router != null && changed != null && router.isKnown(changed))
            router.announce(changed, CallbackRecord.CHANGED);
    }

    private static void removeFromNetwork(String id)
    {
        for (int i = network.size() - 1; i >= 0; i--)
        {
            if (network.get(i).id.equals(id))
                network.remove(i);
        }
    }

    // * client side ************************************************************************************

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags)
    {
        if (selector == null || callback == null)
            throw new IllegalArgumentException("selector and callback must not be null");
        synchronized (MediaRouter.class)
        {
            boolean found = false;
            for (CallbackRecord record : callbacks)
            {
                if (record.callback == callback)
                {
                    // The library merges the new selector into the record's existing one; here it
                    // replaces it, so categories of an earlier selector stop matching.
                    record.selector = selector;
                    record.flags |= flags;
                    found = true;
                }
            }
            if (!found)
                callbacks.add(new CallbackRecord(callback, selector, flags));
        }
        discover();
    }

    /**
     * The library throws IllegalArgumentException for a null callback; here null matches no record
     * and nothing happens.
     */
    public void removeCallback(Callback callback)
    {
        synchronized (MediaRouter.class)
        {
            for (int i = callbacks.size() - 1; i >= 0; i--)
            {
                if (callbacks.get(i).callback == callback)
                    callbacks.remove(i);
            }
        }
    }

    /**
     * Every route the router knows, the default route first.
     */
    public List<RouteInfo> getRoutes()
    {
        synchronized (MediaRouter.class)
        {
            return Collections.unmodifiableList(new ArrayList<RouteInfo>(routes));
        }
    }

    public RouteInfo getDefaultRoute()
    {
        return defaultRoute;
    }

    private boolean isDiscovering()
    {
        for (CallbackRecord record : callbacks)
        {
            if ((record.flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0)
                return true;
        }
        return false;
    }

    private boolean isKnown(RouteInfo route)
    {
        synchronized (MediaRouter.class)
        {
            return routes.contains(route);
        }
    }

    /**
     * While discovery runs, makes each route of the network known and announces the new ones.
     */
    private void discover()
    {
        List<RouteInfo> found = new ArrayList<RouteInfo>();
        synchronized (MediaRouter.class)
        {
            if (!isDiscovering())
                return;
            for (RouteInfo route : network)
            {
                if (!routes.contains(route))
                {
                    routes.add(route);
                    found.add(route);
                }
            }
        }
        for (RouteInfo route : found)
            announce(route, CallbackRecord.ADDED);
    }

    private void forget(String id)
    {
        List<RouteInfo> removed;
        synchronized (MediaRouter.class)
        {
            removed = forgetLocked(id);
        }
        for (RouteInfo route : removed)
            announce(route, CallbackRecord.REMOVED);
    }

    private List<RouteInfo> forgetLocked(String id)
    {
        List<RouteInfo> removed = new ArrayList<RouteInfo>();
        for (int i = routes.size() - 1; i >= 0; i--)
        {
            RouteInfo route = routes.get(i);
            if (!route.isDefault() && route.id.equals(id))
            {
                routes.remove(i);
                removed.add(route);
            }
        }
        return removed;
    }

    private void announce(final RouteInfo route, final int event)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<CallbackRecord> records;
                synchronized (MediaRouter.class)
                {
                    records = new ArrayList<CallbackRecord>(callbacks);
                }
                for (CallbackRecord record : records)
                {
                    synchronized (MediaRouter.class)
                    {
                        if (!callbacks.contains(record))
                            continue;
                    }
                    if (!route.matchesSelector(record.selector))
                        continue;
                    if (event == CallbackRecord.ADDED)
                        record.callback.onRouteAdded(MediaRouter.this, route);
                    else if (event == CallbackRecord.REMOVED)
                        record.callback.onRouteRemoved(MediaRouter.this, route);
                    else
                        record.callback.onRouteChanged(MediaRouter.this, route);
                }
            }
        });
    }

    private static final class CallbackRecord
    {
        static final int ADDED = 0;
        static final int REMOVED = 1;
        static final int CHANGED = 2;

        final Callback callback;
        MediaRouteSelector selector;
        int flags;

        CallbackRecord(Callback callback, MediaRouteSelector selector, int flags)
        {
            this.callback = callback;
            this.selector = selector;
            this.flags = flags;
        }
    }

    /**
     * Receives the router's route events on the main thread.
     */
    public static abstract class Callback
    {
        public void onRouteAdded(MediaRouter router, RouteInfo route)
        {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route)
        {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route)
        {
        }
    }

    public static class RouteInfo
    {
        private final String id;
        private final String name;
        private String description;
        private final Bundle extras;
        private final boolean isDefault;
        private final List<String> controlCategories;

        RouteInfo(String id, String name, String description, Bundle extras, boolean isDefault, List<String> controlCategories)
        {
            this.id = id;
            this.name = name;
            this.description = description;
            this.extras = extras;
            this.isDefault = isDefault;
            this.controlCategories = new ArrayList<String>(controlCategories);
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getDescription()
        {
            return description;
        }

        public Bundle getExtras()
        {
            return extras;
        }

        public boolean isDefault()
        {
            return isDefault;
        }

        public boolean supportsControlCategory(String category)
        {
            for (String supported : controlCategories)
            {
                if (supported.equals(category) || category.startsWith(supported + "/"))
                    return true;
            }
            return false;
        }

        /**
         * True if the route supports any category of the selector.
         */
        public boolean matchesSelector(MediaRouteSelector selector)
        {
            for (String category : selector.getControlCategories())
            {
                if (supportsControlCategory(category))
                    return true;
            }
            return false;
        }

        @Override
        public String toString()
        {
            return "RouteInfo{ id=" + id + ", name=" + name + ", description=" + description + " }";
        }
    }
}
