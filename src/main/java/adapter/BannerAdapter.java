/*
 * Wraps each bean's prebuilt page view in a full-size FrameLayout item for the banner library, and
 * moves that page view into whichever frame is bound at that position.
 */
package adapter;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsator.emapp.apStorage.bean.BannerViewBean;

import java.util.List;

/**
 * Shows each bean's ready-made page in the banner.
 */
public class BannerAdapter extends com.youth.banner.adapter.BannerAdapter<BannerViewBean, BannerAdapter.Holder> {

    public BannerAdapter(List<BannerViewBean> pages) {
        super(pages);
    }

    @Override
    public Holder onCreateHolder(ViewGroup parent, int viewType) {
        // The holder's own root is an empty full-size frame. The page content is attached only in
        // onBindView, because it is owned by the bean and not inflated here.
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(frame);
    }

    @Override
    public void onBindView(Holder holder, BannerViewBean data, int position, int size) {
        FrameLayout frame = (FrameLayout) holder.itemView;
        // A view can have only one parent. If the page is already in this frame, nothing is done.
        // Otherwise it is detached from any earlier frame, since addView throws when the child
        // still has a parent.
        if (data.getView().getParent() != frame) {
            if (data.getView().getParent() != null) {
                ((ViewGroup) data.getView().getParent()).removeView(data.getView());
            }
            // A recycled frame may still hold the page of another position, so it is emptied
            // first.
            frame.removeAllViews();
            frame.addView(data.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(@NonNull FrameLayout frame) {
            super(frame);
        }
    }
}
