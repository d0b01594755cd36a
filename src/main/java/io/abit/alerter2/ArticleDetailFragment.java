/*
 * Builds the detail view for one message: onCreateView looks the message up by the id in its
 * arguments, then fills the text and author views of the inflated layout.
 */
package io.abit.alerter2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.abit.alerter2.data.AlertData;
import io.abit.alerter2.object.AlertMessageItem;

/**
 * Shows one message, found by its "item_id" argument in AlertData.MessageItemMap, in the detail
 * pane of a two-pane ArticleListActivity.
 */
public class ArticleDetailFragment extends Fragment {

    /**
     * Key of the String argument that the caller must set; its value is the key into
     * AlertData.MessageItemMap.
     */
    public static final String ARG_ITEM_ID = "item_id";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An id missing from the map gives null here, and the setText calls below then fail, so
        // the map must hold the item when the view is built.
        AlertMessageItem item = AlertData.MessageItemMap.get(getArguments().getString(ARG_ITEM_ID));
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.article_detail, container, false);
        ((TextView) rootView.findViewById(R.id.article_detail_text)).setText(item.Text);
        ((TextView) rootView.findViewById(R.id.article_detail_author)).setText(item.Author);
        return rootView;
    }
}
