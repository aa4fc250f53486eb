/*
 * Shows channels as list rows and narrows them with text commands passed to its filter. getView
 * binds each row's name, description and logo; the filter builds a new list in performFiltering,
 * and publishResults swaps it in as the channels field and redraws the list. Because that swap
 * happens later, on the UI thread, a caller that filters right after construction sees the
 * constructor's list until the result is published. indexOfId lets a caller find a channel's row
 * in whichever list is currently shown.
 */
package bravivia.mobiltv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over channels. Filters read AppDirectory.channels, not the list passed to the
 * constructor, and each filter result replaces the list shown.
 */
public class ChannelAdapter extends BaseAdapter implements Filterable {

    Context context;
    List<Channel> channels;
    Filter filter;
    /**
     * Chooses the compact row layout in getView; it is fixed per adapter, so recycled rows always
     * have the matching layout.
     */
    Boolean showSmall = false;

    public ChannelAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
    }

    public ChannelAdapter(Context context, List<Channel> channels, Boolean showSmall) {
        this.context = context;
        this.channels = channels;
        this.showSmall = showSmall;
    }

    /**
     * Returns 0 both when the id is on the first row and when it is not in the current list, so
     * callers cannot tell the two apart. indexOf finds the same object again, since Channel does
     * not override equals.
     */
    public int indexOfId(String channelId) {
        for (Channel c : channels) {
            if (c.getId().equals(channelId)) {
                return channels.indexOf(c);
            }
        }
        return 0;
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int i) {
        return getChannel(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids change whenever a filter result replaces the
        // list.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(showSmall ? R.layout.list_item_channel_small : R.layout.list_item_channel, null);
        }
        Channel channel = getChannel(position);
        TextView name = view.findViewById(R.id.textChannelName);
        TextView desc = view.findViewById(R.id.textChannelDescription);
        name.setText(channel.getName());
        desc.setText(channel.getDescription());
        // Visibility is set on every bind because a recycled row may still carry the previous
        // channel's setting.
        desc.setVisibility(channel.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
        ImageView logo = view.findViewById(R.id.imageChannelLogo);
        // Channels without a logo show the launcher icon directly; otherwise Picasso shows the
        // same icon as a placeholder while it loads the URL, scaled to the view's size.
        if (channel.getLogo().isEmpty()) {
            logo.setImageResource(R.mipmap.ic_launcher);
        } else {
            Picasso.with(context).load(channel.getLogo()).placeholder(R.mipmap.ic_launcher).fit().into(logo);
        }
        return view;
    }

    // Filtering always starts from the full channel list
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    // The "CHANNELS_ONLY" command keeps entries that have a stream URL and whose
                    // id is not "0".
                    if (charSequence == "CHANNELS_ONLY") {
                        List<Channel> items = new ArrayList<>();
                        for (Channel channel : AppDirectory.channels) {
                            if (!channel.getUrl().isEmpty() && !channel.getId().equals("0")) {
                                items.add(channel);
                            }
                        }
                        results.count = items.size();
                        results.values = items;
                        return results;
                    }
                    if (charSequence != null && charSequence.length() > 0) {
                        List<Channel> items = new ArrayList<>();
                        // Spaces are removed and letters uppercased on both sides, so "CHANNEL:tv
                        // 1" matches a channel named "TV1 HD"; id "0" is excluded as in
                        // CHANNELS_ONLY.
                        if (charSequence.toString().startsWith("CHANNEL:")) {
                            String replaceTitle = charSequence.toString().replace("CHANNEL:", "");
                            for (Channel channel : AppDirectory.channels) {
                                if (!channel.getId().equals("0") && channel.getName().toUpperCase().replace(" ", "").contains(replaceTitle.toUpperCase().replace(" ", ""))) {
                                    items.add(channel);
                                }
                            }
                        } else if (charSequence.toString().startsWith("CATEGORY:")) {
                            String replaceCategory = charSequence.toString().replace("CATEGORY:", "");
                            // Category "0" hands back the shared AppDirectory.channels list
                            // itself, unfiltered, so the adapter then shows and holds that same
                            // list object.
                            if (replaceCategory.equals("0")) {
                                items = AppDirectory.channels;
                            } else {
                                for (Channel channel : AppDirectory.channels) {
                                    if (channel.getCategory().equals(replaceCategory)) {
                                        items.add(channel);
                                    }
                                }
                            }
                        } else {
                            // Any other text is a case-insensitive substring match on the name;
                            // spaces are kept and id "0" is not excluded.
                            for (Channel channel : AppDirectory.channels) {
                                if (channel.getName().toUpperCase().contains(charSequence.toString().toUpperCase())) {
                                    items.add(channel);
                                }
                            }
                        }
                        results.count = items.size();
                        results.values = items;
                        return results;
                    }
                    // A null or empty query restores the full list.
                    results.count = AppDirectory.channels.size();
                    results.values = AppDirectory.channels;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The unchecked cast holds because every branch above stores a List<Channel>
                    // in values.
                    channels = (List<Channel>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
