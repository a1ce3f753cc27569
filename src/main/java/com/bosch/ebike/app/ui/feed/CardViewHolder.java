/*
 * Fills one generic feed row from a FeedCard and hides each view whose data is missing. Every part
 * is set or hidden on each bind, because RecyclerView reuses holders and any view left untouched
 * would keep the previous card's content. A button tap does not act locally. It posts a
 * CardActionEvent on the shared EventBus, which FeedPresenter subscribes to.
 */
package com.bosch.ebike.app.ui.feed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.card.FeedCard;
import com.bosch.ebike.app.common.card.action.CardActionEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.PicassoManager;

import org.greenrobot.eventbus.EventBus;

class CardViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "e";

    private final TextView timeStampView;
    private final TextView titleView;
    private final TextView descriptionView;
    private final ImageView iconView;
    private final ImageView imageView;
    private final Button button;

    private final Context context;
    private final EventBus eventBus;

    /**
     * Each child view is looked up once here, so later binds do not search the view hierarchy
     * again.
     */
    CardViewHolder(Context context, View itemView, EventBus eventBus) {
        super(itemView);
        this.context = context;
        this.eventBus = eventBus;
        titleView = itemView.findViewById(R.id.title);
        descriptionView = itemView.findViewById(R.id.description);
        iconView = itemView.findViewById(R.id.icon);
        imageView = itemView.findViewById(R.id.image);
        button = itemView.findViewById(R.id.card_button);
        timeStampView = itemView.findViewById(R.id.time_stamp);
    }

    void bind(FeedCard feedCard) {
        setTitle(feedCard.getTitle());
        setDescription(feedCard.getDescription());
        setIconResource(feedCard.getIcon());

        if (feedCard.isShowTime()) {
            setTimeStamp(feedCard.getStartTime());
        } else {
            hideTimeStamp();
        }

        // A news image id attribute takes precedence over the local image name. When it is
        // present, the image comes from a URL built by the REST client; otherwise the name is
        // resolved as a drawable resource.
        if (feedCard.getAttribute("attribute.news.image.id") != null) {
            setImageUrl(feedCard.getAttribute("attribute.news.image.id"));
        } else {
            setImageResource(feedCard.getImage());
        }

        // The card is passed along so the posted event carries it, which lets a news action open
        // that card's text and image later.
        setButton(feedCard.getButtonText(), feedCard.getButtonAction(), feedCard);
    }

    private void setTitle(String title) {
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    private void setDescription(String description) {
        if (description != null) {
            // Text starting with '<' is rendered as HTML. Plain text instead gets two newlines
            // appended, so "Ride saved" is shown followed by two blank line breaks.
            if (description.startsWith("<")) {
                descriptionView.setText(Html.fromHtml(description));
            } else {
                descriptionView.setText(description + "\n\n");
            }
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
    }

    private void setIconResource(String icon) {
        int id = 0;
        if (icon != null) {
            // With a null type and package, getIdentifier needs a fully qualified name such as
            // package:drawable/entry. It returns 0 when nothing matches, and the check below turns
            // that into a hidden icon.
            id = context.getResources().getIdentifier(icon, null, null);
        }

        if (id != 0) {
            Drawable drawable = ContextCompat.getDrawable(context, id);
            iconView.setImageDrawable(drawable);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    private void setImageResource(String image) {
        // The image manager receives a null URL for this view before a local drawable is applied;
        // setImageUrl uses the same manager on the same view, and holders are reused between
        // cards.
        PicassoManager.getInstance().loadInto(null, imageView);

        int id = 0;
        if (image != null) {
            // Resolved like the icon: a fully qualified resource name is required, and a null or
            // unknown name gives 0, which hides the image.
            id = context.getResources().getIdentifier(image, null, null);
        }

        if (id != 0) {
            imageView.setVisibility(View.VISIBLE);
            Drawable drawable = ContextCompat.getDrawable(context, id);
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    private void setImageUrl(final String url) {
        imageView.setVisibility(View.VISIBLE);
        // The attribute holds an image id rather than an address; the REST client turns it into
        // the full URL that the image manager loads into the view.
        String imageUrl = AppServices.getInstance().getRestClient().getNewsImageUrl(url);
        PicassoManager.getInstance().loadInto(imageUrl, imageView);
    }

    private void setTimeStamp(long timeStamp) {
        // A minimum resolution of 0 lets the text go down to seconds, and the abbreviated flag
        // shortens the units. A start time five minutes before now gives a short "minutes ago"
        // phrase.
        final String relativeTimeString = String.valueOf(
                DateUtils.getRelativeTimeSpanString(timeStamp, System.currentTimeMillis(), 0,
                        DateUtils.FORMAT_ABBREV_RELATIVE));
        timeStampView.setText(relativeTimeString);
        timeStampView.setVisibility(View.VISIBLE);
    }

    private void hideTimeStamp() {
        // INVISIBLE rather than GONE keeps the timestamp's space in the layout, so cards without a
        // time keep the same arrangement.
        timeStampView.setVisibility(View.INVISIBLE);
    }

    private void setButton(String buttonText, final String buttonAction, final FeedCard card) {
        // Both a label and an action are needed. The listener is replaced on every bind and
        // captures the action and the card bound at that moment.
        if (buttonText != null && buttonAction != null) {
            button.setVisibility(View.VISIBLE);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    eventBus.post(new CardActionEvent(buttonAction, card));
                }
            });
        } else {
            // A warning is logged only when exactly one of the two is set; cards with neither
            // simply have no button.
            if (buttonText != null || buttonAction != null) {
                AppLog.warn(TAG, "Hiding card button since buttonText or buttonAction is null.");
            }
            button.setVisibility(View.GONE);
        }
    }
}
