/*
 * Fills one feed card with monthly riding statistics: a lifetime distance total, last-month versus
 * this-month speed, ascent and calories, an animated biker, and three flags placed along a track.
 * The constructor looks up every child view and reads four pixel dimensions once. bind then runs
 * the show methods and finally layoutFlags, which uses those dimensions and the screen width to
 * place the flags. In each compared pair, the strictly larger value gets the primary dark text
 * color. The context must be a LaunchActivity, because layoutFlags reads the display through it.
 */
package com.bosch.ebike.app.ui.feed;

import android.content.Context;
import android.graphics.Movie;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.card.StatisticsCard;
import com.bosch.ebike.app.ui.LaunchActivity;
import com.bosch.ebike.app.util.DistanceFormatter;

import java.util.Locale;

class StatisticsViewHolder extends RecyclerView.ViewHolder {
  private final Context context;
  private final View thisMonthFlagpole;
  private final View lastMonthFlagpole;
  private final View bestMonthFlagpole;
  private final TextView totalDistanceText;
  private final TextView speedLastMonthText;
  private final TextView ascentLastMonthText;
  private final TextView caloriesLastMonthText;
  private final TextView speedThisMonthText;
  private final TextView ascentThisMonthText;
  private final TextView caloriesThisMonthText;
  private final TextView distanceCurrentMonth;
  private final TextView distanceLastMonth;
  private final TextView distanceBestMonth;
  /**
   * Pixel sizes read once from dimension resources. layoutFlags uses bikeSize as the left offset
   * of the track, and the flag sizes to shift labels to the left of their pole.
   */
  private final float bikeSize;
  private final float flagWidth;
  private final float flagpoleWidth;
  private final float defaultMarginLarge;
  private final GifView biker;

  /**
   * Creates the view holder of the statistics card.
   *
   * @param context the current context
   * @param view the card view
   */
  StatisticsViewHolder(Context context, View view) {
    super(view);
    this.context = context;

    totalDistanceText = (TextView) view.findViewById(R.id.total_distance);
    speedLastMonthText = (TextView) view.findViewById(R.id.speed_last_month);
    ascentLastMonthText = (TextView) view.findViewById(R.id.ascent_last_month);
    caloriesLastMonthText = (TextView) view.findViewById(R.id.calories_last_month);
    speedThisMonthText = (TextView) view.findViewById(R.id.speed_this_month);
    ascentThisMonthText = (TextView) view.findViewById(R.id.ascent_this_month);
    caloriesThisMonthText = (TextView) view.findViewById(R.id.calories_this_month);
    biker = (GifView) view.findViewById(R.id.biker);
    thisMonthFlagpole = view.findViewById(R.id.this_month_flagpole);
    lastMonthFlagpole = view.findViewById(R.id.last_month_flagpole);
    bestMonthFlagpole = view.findViewById(R.id.best_month_flagpole);
    distanceCurrentMonth = (TextView) view.findViewById(R.id.distance_current_month);
    distanceLastMonth = (TextView) view.findViewById(R.id.distance_last_month);
    distanceBestMonth = (TextView) view.findViewById(R.id.distance_best_month);

    bikeSize = context.getResources().getDimension(R.dimen.statistic_bike_size);
    flagWidth = context.getResources().getDimension(R.dimen.statistic_flag_width);
    flagpoleWidth = context.getResources().getDimension(R.dimen.statistic_flagpole_width);
    defaultMarginLarge = context.getResources().getDimension(R.dimen.default_margin_large);
  }

  /**
   * Every part of the card is filled from one StatisticsCard. Each call reloads the bike animation
   * and recomputes the flag positions.
   */
  void bind(StatisticsCard card) {
    showTotalDistance(card.getTotalDistance());
    showSpeeds(card.getLastMonthSpeed(), card.getCurrentMonthSpeed());
    showAscents(card.getLastMonthElevation(), card.getCurrentMonthElevation());
    showCalories(card.getLastMonthCalories(), card.getCurrentMonthCalories());
    showBikeAnimation();
    layoutFlags(
        card.getCurrentMonthDistance(), card.getLastMonthDistance(), card.getBestMonthDistance());
  }

  /**
   * The distance goes through DistanceFormatter and then into a format string resource, so both
   * units and wording come from resources.
   */
  private void showTotalDistance(long distance) {
    String formattedDistance = DistanceFormatter.formatDistance(context, distance);
    totalDistanceText.setText(context.getString(R.string.feed_variable_distance_total, formattedDistance));
  }

  private void showSpeeds(double lastMonthSpeed, double thisMonthSpeed) {
    speedLastMonthText.setText(DistanceFormatter.formatSpeed(context, lastMonthSpeed));
    speedThisMonthText.setText(DistanceFormatter.formatSpeed(context, thisMonthSpeed));
    // Only the strictly larger speed is recolored, so 18.0 versus 21.5 recolors only the
    // this-month text. Equal values leave both texts as they are.
    if (lastMonthSpeed > thisMonthSpeed) {
      speedLastMonthText.setTextColor(context.getResources().getColor(R.color.DarkTextPrimary));
    } else if (thisMonthSpeed > lastMonthSpeed) {
      speedThisMonthText.setTextColor(context.getResources().getColor(R.color.DarkTextPrimary));
    }
  }

  private void showAscents(long lastMonthElevation, long thisMonthElevation) {
    ascentLastMonthText.setText(DistanceFormatter.formatElevation(context, lastMonthElevation));
    ascentThisMonthText.setText(DistanceFormatter.formatElevation(context, thisMonthElevation));
    // Same rule as for speeds: the strictly greater value gets the highlight, and a tie changes
    // neither text.
    if (lastMonthElevation > thisMonthElevation) {
      ascentLastMonthText.setTextColor(context.getResources().getColor(R.color.DarkTextPrimary));
    } else if (thisMonthElevation > lastMonthElevation) {
      ascentThisMonthText.setTextColor(context.getResources().getColor(R.color.DarkTextPrimary));
    }
  }

  private void showCalories(long lastMonthCalories, long thisMonthCalories) {
    caloriesLastMonthText.setText(
        String.format(
            Locale.getDefault(), "%d %s", lastMonthCalories, context.getString(R.string.general_kcal)));
    caloriesThisMonthText.setText(
        String.format(
            Locale.getDefault(), "%d %s", thisMonthCalories, context.getString(R.string.general_kcal)));
    if (lastMonthCalories > thisMonthCalories) {
      caloriesLastMonthText.setTextColor(context.getResources().getColor(R.color.DarkTextPrimary));
    } else if (thisMonthCalories > lastMonthCalories) {
      caloriesThisMonthText.setTextColor(context.getResources().getColor(R.color.DarkTextPrimary));
    }
  }

  /**
   * Decodes the raw animation resource into a Movie on every bind. The biker view is made visible
   * first, then given the Movie.
   */
  private void showBikeAnimation() {
    Movie movie =
        Movie.decodeStream(context.getResources().openRawResource(R.raw.bike_animation));
    biker.setVisibility(View.VISIBLE);
    biker.setMovie(movie);
  }

  // Places the flags and labels proportionally to the distances, relative to the largest one.
  private void layoutFlags(long thisMonthDistance, long lastMonthDistance, long bestDistance) {
    // Screen width in pixels comes from the window's default display. The cast requires the
    // context to be a LaunchActivity.
    Display display = ((LaunchActivity) context).getWindowManager().getDefaultDisplay();
    Point intDimensions = new Point();
    display.getSize(intDimensions);
    // The track length is what remains after the bike image and a large margin. Each distance
    // becomes a share of it, scaled so the largest of the three distances spans the whole track.
    // Example: a 1080 px screen, bikeSize 100 and margin 32 give barWidth 948. With this month
    // 20000, last 40000 and best 50000, maxDistance is 50000, so this month's bar is 20000 * 948 /
    // 50000 = 379.2 and last month's is 758.4.
    float barWidth = intDimensions.x - (bikeSize + defaultMarginLarge);
    long maxDistance = Math.max(Math.max(thisMonthDistance, lastMonthDistance), bestDistance);
    int halfScreenWidth = intDimensions.x / 2;
    float barWidthThisMonthDistance = thisMonthDistance * barWidth / maxDistance;
    float barWidthLastMonthDistance = lastMonthDistance * barWidth / maxDistance;

    // With no best month the flag and its label are hidden, not placed. Otherwise they are shown
    // again, since a reused holder may have hidden them.
    if (bestDistance == 0) {
      // In this method the best-month pole and label are only shown, hidden and relabelled. Their
      // horizontal position is never set.
      bestMonthFlagpole.setVisibility(View.INVISIBLE);
      distanceBestMonth.setVisibility(View.INVISIBLE);
    } else {
      bestMonthFlagpole.setVisibility(View.VISIBLE);
      distanceBestMonth.setVisibility(View.VISIBLE);
      String formattedDistance = DistanceFormatter.formatDistance(context, bestDistance);
      distanceBestMonth.setText(
          context.getString(R.string.feed_variable_best_month_distance, formattedDistance));
    }

    // A last month of zero hides its flag and label; otherwise they are shown again, as for the
    // best month.
    if (lastMonthDistance == 0) {
      lastMonthFlagpole.setVisibility(View.INVISIBLE);
      distanceLastMonth.setVisibility(View.INVISIBLE);
    } else {
      lastMonthFlagpole.setVisibility(View.VISIBLE);
      distanceLastMonth.setVisibility(View.VISIBLE);
      String formattedDistance = DistanceFormatter.formatDistance(context, lastMonthDistance);
      distanceLastMonth.setText(
          context.getString(R.string.feed_variable_last_month_distance, formattedDistance));
      lastMonthFlagpole.setX(bikeSize + barWidthLastMonthDistance - flagpoleWidth);
      // Labels whose pole point is at or past half the screen width start flagpoleWidth +
      // flagWidth to the left of it; otherwise they start at that point. Continuing the example,
      // last month's 100 + 758.4 = 858.4 is past 540, so its label is shifted left. This month's
      // 479.2 is below 540, so its label starts at 479.2.
      if ((bikeSize + barWidthLastMonthDistance) >= halfScreenWidth) {
        distanceLastMonth.setX(barWidthLastMonthDistance + bikeSize - (flagpoleWidth + flagWidth));
      } else {
        distanceLastMonth.setX(barWidthLastMonthDistance + bikeSize);
      }
    }
    String formattedDistance = DistanceFormatter.formatDistance(context, thisMonthDistance);
    distanceCurrentMonth.setText(
        context.getString(R.string.feed_variable_distance_month, formattedDistance));
    // A zero this-month distance puts the pole at the start of the track, right after the bike,
    // with the label just past the pole. The biker is not moved in this case.
    if (thisMonthDistance == 0) {
      thisMonthFlagpole.setX(bikeSize);
      distanceCurrentMonth.setX(bikeSize + flagpoleWidth);
    } else {
      // The biker ends up exactly bikeSize to the left of this month's pole: the pole's x is
      // bikeSize + bar - flagpoleWidth, and the biker's is bar - flagpoleWidth.
      biker.setX(barWidthThisMonthDistance - flagpoleWidth);
      thisMonthFlagpole.setX(bikeSize + barWidthThisMonthDistance - flagpoleWidth);
      if ((bikeSize + barWidthThisMonthDistance) >= halfScreenWidth) {
        distanceCurrentMonth.setX(barWidthThisMonthDistance + bikeSize - (flagpoleWidth + flagWidth));
      } else {
        distanceCurrentMonth.setX(barWidthThisMonthDistance + bikeSize);
      }
    }
  }
}
