package galnofen.android.impl.callback;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.Callback;
import galnofen.android.impl.callback.proxy.DefaultProxyInvocationHandler;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;

/**
 * Holds the SDK's callbacks in channels: the default channel (the app's callbacks), the system
 * channel (the SDK's own parts and plugins) and named channels (one per web view or takeover).
 * getCallback gives one object of a callback interface that calls every callback of that type on
 * the given channels.
 */
public class CallbackCenter {

    /**
     * Creates channels on first use; the default and system channels always exist.
     */
    public static class ChannelManager {
        private final Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();
        private final Channel defaultChannel = getChannel("default");
        private final Channel systemChannel = getChannel("system");

        public synchronized Channel getChannel(String name) {
            Channel channel = channels.get(name);
            if (channel == null) {
                channel = new Channel(name);
                channels.put(name, channel);
            }
            return channel;
        }

        public Channel getDefaultChannel() {
            return defaultChannel;
        }

        public Channel getSystemChannel() {
            return systemChannel;
        }

        Collection<Channel> getChannels() {
            return channels.values();
        }
    }

    private final ChannelManager channelManager = new ChannelManager();

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public Channel getChannel(String name) {
        return channelManager.getChannel(name);
    }

    public void addCallback(Callback callback) {
        addCallback(callback, channelManager.getDefaultChannel());
    }

    public void addCallback(Callback callback, String channelName) {
        addCallback(callback, channelManager.getChannel(channelName));
    }

    public void addCallbackToSystemChannel(Callback callback) {
        addCallback(callback, channelManager.getSystemChannel());
    }

    public void addCallback(Callback callback, Channel channel) {
        if (channel.add(callback)) {
            getCallbackOnSystemAndDefaultChannel(CallbackChangeCallback.class).onCallbackAdd(callback);
        }
    }

    /**
     * Removes the callback from every channel.
     */
    public void removeCallback(Callback callback) {
        for (Channel channel : channelManager.getChannels()) {
            removeCallback(callback, channel);
        }
    }

    public void removeCallback(Callback callback, String channelName) {
        removeCallback(callback, channelManager.getChannel(channelName));
    }

    public void removeCallbackOnSystemChannel(Callback callback) {
        removeCallback(callback, channelManager.getSystemChannel());
    }

    private void removeCallback(Callback callback, Channel channel) {
        if (channel.remove(callback)) {
            getCallbackOnSystemAndDefaultChannel(CallbackChangeCallback.class).onCallbackRemove(callback);
        }
    }

    public <T extends Callback> T getCallback(Class<T> type, Channel... channels) {
        return getCallback(type, Arrays.asList(channels), null, null);
    }

    public <T extends Callback> T getCallbackOnSystemAndDefaultChannel(Class<T> type) {
        return getCallback(type, channelManager.getDefaultChannel(), channelManager.getSystemChannel());
    }

    /**
     * @param excluded callbacks left out even when registered, or null
     * @param extra    callbacks called as well, registered or not, or null
     */
    public <T extends Callback> T getCallback(Class<T> type, List<Channel> channels,
                                              Collection<? extends Callback> excluded,
                                              Collection<? extends T> extra) {
        Set<Callback> callbacks = new LinkedHashSet<Callback>();
        for (Channel channel : channels) {
            for (Callback callback : channel.getCallbacks()) {
                if (type.isInstance(callback)) {
                    callbacks.add(callback);
                }
            }
        }
        if (extra != null) {
            callbacks.addAll(extra);
        }
        if (excluded != null) {
            callbacks.removeAll(excluded);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                new DefaultProxyInvocationHandler(callbacks)));
    }
}
