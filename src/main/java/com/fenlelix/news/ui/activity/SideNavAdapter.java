/*
 * Builds a side navigation menu as a two-level expandable list: HeadingCat rows on top, Category
 * rows beneath them. newInstance puts the headings in a fixed order, and the main constructor
 * reads the search flag from the hosting MainDrawerActivity. Binding picks one of four layouts per
 * heading row: avatar, icon, chevron or plain. Tapping a heading with no categories, or any child
 * row, passes the view, adapter position and row id to the registered ItemClickListener. Tapping a
 * heading that has categories expands or collapses it and turns its chevron.
 */
package com.fenlelix.news.ui.activity;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.fenlelix.news.BuildConfig;
import com.fenlelix.news.R;
import com.fenlelix.news.Util;
import com.fenlelix.news.api.models.Category;
import com.fenlelix.news.api.models.HeadingCat;
import com.fenlelix.news.api.models.LoginDetails;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The generic arguments make HeadingCat the parent item, Category the child item, and PViewHolder
 * and SubViewHolder their row holders.
 */
class SideNavAdapter extends ExpandableRecyclerAdapter<HeadingCat, Category, SideNavAdapter.PViewHolder, SideNavAdapter.SubViewHolder> {

    private List<HeadingCat> headings;
    private Context ctx;
    private LoginDetails details;
    private boolean isSearch = false;
    private LayoutInflater mInflater;
    /**
     * Stays null until setClickListener is called, and taps made before then are dropped.
     */
    private ItemClickListener mClickListener;


    // data is passed into the constructor
    public SideNavAdapter(Context context, LoginDetails details, List<HeadingCat> data) {
        super(data);
        this.ctx = context;
        this.mInflater = LayoutInflater.from(context);
        this.details = details;
        headings = data;
        // The context must be a MainDrawerActivity, or this cast throws ClassCastException.
        if (((MainDrawerActivity) ctx).isSearch) {
            isSearch = true;
        }
    }

    /**
     * Gives the list to the base adapter only, and leaves the context, inflater and login details
     * unset.
     */
    public SideNavAdapter(List list) {
        super(list);
    }

    /**
     * Order is Sign in, Search unless isSearch, the root categories unless APP_ID is 3,
     * Notifications, Settings if enabled, Terms, Privacy, Cookie, then Sign out if enabled. For
     * example, with search shown, settings enabled and two root categories, this gives 10
     * headings.
     */
    public static SideNavAdapter newInstance(Context context, boolean isSettingsEnabled, LoginDetails details, boolean isSearch) {

        List<HeadingCat> data = new ArrayList<>();
        data.add(new HeadingCat("Sign in", "Sign In", R.drawable.sign_in));
        if (!isSearch) {
            data.add(new HeadingCat("search", "Search", R.drawable.search, true));
        }
        if (BuildConfig.APP_ID != 3) {
            for (Category cat : details.getCategory()) {
                // A category counts as a root when its parent is null or empty, and only roots
                // become headings here.
                if (cat.getParent() == null || cat.getParent().equalsIgnoreCase("")) {

                    data.add(new HeadingCat(cat, details.getCategory()));
                }
            }
            // Marks the last entry added so far as a separator. With no root categories, this is
            // the Search row, or the Sign in row when search is hidden.
            data.get(data.size() - 1).setSeperator(true);
        }
        data.add(new HeadingCat("notifications", "Notifications", R.drawable.notif, true));
        if (isSettingsEnabled) {
            data.add(new HeadingCat("settings", "Settings", R.drawable.settings_icon, true));
        }
        data.add(new HeadingCat("terms", "Terms and Conditions"));
        data.add(new HeadingCat("privacy", "Privacy Policy"));
        data.add(new HeadingCat("cookie", "Cookie Policy", isSettingsEnabled));
        if (isSettingsEnabled) {
            data.add(new HeadingCat("logout", "Sign out", R.drawable.log_out));
        }
        return new SideNavAdapter(context, details, data);
    }

    // inflates the row layout from xml when needed
    @Override
    public PViewHolder onCreateParentViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_side_nav, parent, false);
        return new PViewHolder(view);
    }

    @Override
    public SubViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_side_nav_child, parent, false);
        return new SubViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindParentViewHolder(PViewHolder holder, int position, HeadingCat heading) {
        // Holders are recycled, so every group is hidden first. Without this, a reused row would
        // keep the layouts of whatever it showed before.
        holder.iconHolder.setVisibility(View.GONE);
        holder.plainHolder.setVisibility(View.GONE);
        holder.chevHolder.setVisibility(View.GONE);
        holder.avatarHolder.setVisibility(View.GONE);
        holder.seperator.setVisibility(View.GONE);
        // Row 0 is always the account row, whatever its heading says. It shows the avatar and name
        // when logged in, and a Sign in icon row otherwise.
        if (position == 0) {
            if (Util.isLoggedIn(ctx)) {
                holder.avatarHolder.setVisibility(View.VISIBLE);
                // Joins the site root to the stored avatar path and turns encoded slashes back
                // into real ones, so "%2Fimg%2Fa.png" becomes "/img/a.png".
                final String finalImageUrl = ("https://learning.newsportal.example" + this.details.getAvatar()).replace("%2F", "/");

                Callback picassoCallBack = new Callback() {

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        Log.e("PICASSO", "onError: ", e);
                        Log.e("PICASSO", "onError: " + finalImageUrl, e);
                    }
                };

                // Picasso loads the image in the background. On failure it shows blank_avatar and
                // the callback logs the URL and the exception.
                Picasso
                        .get()
                        .load(finalImageUrl)
                        .error(R.drawable.blank_avatar)
                        .into(holder.avatar, picassoCallBack);
                holder.seperator.setVisibility(View.VISIBLE);
                holder.nameText.setText(details.getLabel());

            } else {
                holder.iconHolder.setVisibility(View.VISIBLE);
                holder.iconItemText.setText("Sign in");
                holder.itemIcon.setImageResource(R.drawable.sign_in);
                holder.seperator.setVisibility(View.VISIBLE);
            }
            // The id is "avatar" whether or not the user is logged in, so the listener must use
            // the login state to tell the two cases apart.
            holder.label = "avatar";
            holder.setId("avatar");
        } else {
            // The checks run in order of precedence: a chevron heading wins over an icon, and a
            // positive icon resource wins over plain text.
            if (heading.chev) {
                holder.chevHolder.setVisibility(View.VISIBLE);
                holder.chevItemText.setText(heading.getDisplayText());
                // 90 degrees means expanded and 180 means collapsed, the same angles onClick sets
                // when toggling.
                holder.itemChev.setRotation(holder.isExpanded() ? 90 : 180);
            } else if (heading.getIcon() > 0) {
                holder.iconHolder.setVisibility(View.VISIBLE);
                holder.iconItemText.setText(heading.getDisplayText());
                holder.itemIcon.setImageResource(heading.getIcon());
            } else {
                holder.plainHolder.setVisibility(View.VISIBLE);
                holder.plainItemText.setText(heading.getDisplayText());
            }

            if (heading.isSeperator()) {
                holder.seperator.setVisibility(View.VISIBLE);
            } else {
                holder.seperator.setVisibility(View.GONE);
            }
            holder.label = heading.getLabel();
            // A heading with an empty id falls back to its label, so the listener always gets a
            // non-empty key when the label has text.
            if (heading.getId().equalsIgnoreCase("")) {
                holder.setId(heading.getLabel());
            } else {
                holder.setId(heading.getId());
            }
        }
        // The heading is kept so onClick can tell whether this row has child categories.
        holder.setHeading(heading);
    }

    @Override
    public void onBindChildViewHolder(SubViewHolder holder, int flatPosition, int childPosition, Category child) {
        holder.plainItemText.setText(child.getLabel());
        holder.label = child.getLabel();
        holder.setId(child.getId());
        // Child rows always show their separator, unlike heading rows, where it depends on the
        // heading.
        holder.seperator.setVisibility(View.VISIBLE);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives clicks on side menu items
    public interface ItemClickListener {
        void onSideItemClick(View view, int position, String id);
    }


    /**
     * Holds one child Category row; a tap sends the category id to the click listener.
     */
    public class SubViewHolder extends ChildViewHolder implements View.OnClickListener {

        private TextView plainItemText;
        private FrameLayout seperator;
        private String label = "";
        private String id = "";
        private Category category;

        SubViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            plainItemText = itemView.findViewById(R.id.plain_item_text);
            seperator = itemView.findViewById(R.id.seperator);
            seperator.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // getAdapterPosition gives the position in the flattened list, which counts
                // expanded children. It is -1 while the row is not bound to the adapter.
                mClickListener.onSideItemClick(view, this.getAdapterPosition(), id);
            }
        }

        public Category getCategory() {
            return category;
        }

        public void setCategory(Category category) {
            this.category = category;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    public class PViewHolder extends ParentViewHolder implements View.OnClickListener {

        private LinearLayout avatarHolder;
        private CircleImageView avatar;
        private TextView nameText;
        private LinearLayout iconHolder;
        private ImageView itemIcon;
        private TextView iconItemText;
        private LinearLayout chevHolder;
        private TextView chevItemText;
        private ImageView itemChev;
        private LinearLayout plainHolder;
        private TextView plainItemText;
        private FrameLayout seperator;
        private String label = "";

        private String id = "";
        private HeadingCat headingCat;

        PViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);

            avatarHolder = itemView.findViewById(R.id.avatar_holder);
            avatar = itemView.findViewById(R.id.avatar);
            nameText = itemView.findViewById(R.id.name_text);
            iconHolder = itemView.findViewById(R.id.icon_holder);
            itemIcon = itemView.findViewById(R.id.item_icon);
            iconItemText = itemView.findViewById(R.id.icon_item_text);
            chevHolder = itemView.findViewById(R.id.chev_holder);
            chevItemText = itemView.findViewById(R.id.chev_item_text);
            itemChev = itemView.findViewById(R.id.item_chev);
            plainHolder = itemView.findViewById(R.id.plain_holder);
            plainItemText = itemView.findViewById(R.id.plain_item_text);
            seperator = itemView.findViewById(R.id.seperator);

            avatarHolder.setVisibility(View.GONE);
            iconHolder.setVisibility(View.GONE);
            chevHolder.setVisibility(View.GONE);
            plainHolder.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A heading with no categories acts as a plain menu item and reports its id. A heading
            // with categories only toggles and reports nothing.
            if (this.headingCat.getCategories().size() == 0) {
                if (mClickListener != null) {
                    mClickListener.onSideItemClick(view, this.getAdapterPosition(), id);
                }
            } else {
                // The chevron is turned here as well as in binding, because collapsing or
                // expanding does not rebind this parent row.
                if (isExpanded()) {
                    collapseView();
                    itemChev.setRotation(180);
                } else {
                    expandView();
                    itemChev.setRotation(90);
                }
            }
        }

        public void setHeading(HeadingCat headingCat) {
            this.headingCat = headingCat;
        }

        public HeadingCat getHeading() {

            return this.headingCat;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Tells the library that a tap on the row toggles expansion. The onClick override above
         * still decides what each tap actually does.
         */
        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            return true;
        }
    }
}
