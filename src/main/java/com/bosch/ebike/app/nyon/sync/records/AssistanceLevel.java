/*
 * Holds one custom assistance level: a max torque value, five point values and a level number.
 * Instances come from a REST DTO through fromResponse, or from an existing instance through
 * AssistanceLevelBuilder, which copies every field and lets only the five points be replaced. The
 * SerializedName keys fix the JSON names Gson uses when BikeSettings stores the list in the
 * assistance_levels column and reads it back.
 */
package com.bosch.ebike.app.nyon.sync.records;

import com.bosch.ebike.app.common.rest.dto.CustomAssistanceLevelDTO;
import com.google.gson.annotations.SerializedName;

public class AssistanceLevel {
  /**
   * Renaming any of these keys leaves that field unread (null or 0) in rows already stored under
   * the old name.
   */
  @SerializedName("max_torque")
  private final String maxTorque;
  @SerializedName("point1")
  private final String point1;
  @SerializedName("point2")
  private final String point2;
  @SerializedName("point3")
  private final String point3;
  @SerializedName("point4")
  private final String point4;
  @SerializedName("point5")
  private final String point5;
  @SerializedName("level")
  private final int level;

  public static AssistanceLevel fromResponse(final CustomAssistanceLevelDTO dto) {
    return new AssistanceLevel(dto);
  }

  private AssistanceLevel(final AssistanceLevelBuilder builder) {
    maxTorque = builder.maxTorque;
    point1 = builder.point1;
    point2 = builder.point2;
    point3 = builder.point3;
    point4 = builder.point4;
    point5 = builder.point5;
    level = builder.level;
  }

  /**
   * Copies the DTO values as returned, nulls included; the dto must be non-null.
   */
  private AssistanceLevel(final CustomAssistanceLevelDTO dto) {
    maxTorque = dto.getMaxTorque();
    point1 = dto.getPoint1();
    point2 = dto.getPoint2();
    point3 = dto.getPoint3();
    point4 = dto.getPoint4();
    point5 = dto.getPoint5();
    level = dto.getLevel();
  }

  public String getMaxTorque() {
    return maxTorque;
  }

  public String getPoint1() {
    return point1;
  }

  public String getPoint2() {
    return point2;
  }

  public String getPoint3() {
    return point3;
  }

  public String getPoint4() {
    return point4;
  }

  public String getPoint5() {
    return point5;
  }

  public int getLevel() {
    return level;
  }

  /**
   * Derives an edited copy. Max torque and level have no setters, so they always keep the source's
   * values.
   */
  public static class AssistanceLevelBuilder {
    private String maxTorque;
    private String point1;
    private String point2;
    private String point3;
    private String point4;
    private String point5;
    private int level;

    /**
     * The source must be non-null; all seven fields are copied before any setter runs.
     */
    public AssistanceLevelBuilder(final AssistanceLevel assistanceLevel) {
      maxTorque = assistanceLevel.maxTorque;
      point1 = assistanceLevel.point1;
      point2 = assistanceLevel.point2;
      point3 = assistanceLevel.point3;
      point4 = assistanceLevel.point4;
      point5 = assistanceLevel.point5;
      level = assistanceLevel.level;
    }

    public AssistanceLevelBuilder setPoint1(final String point1) {
      this.point1 = point1;
      return this;
    }

    public AssistanceLevelBuilder setPoint2(final String point2) {
      this.point2 = point2;
      return this;
    }

    public AssistanceLevelBuilder setPoint3(final String point3) {
      this.point3 = point3;
      return this;
    }

    public AssistanceLevelBuilder setPoint4(final String point4) {
      this.point4 = point4;
      return this;
    }

    public AssistanceLevelBuilder setPoint5(final String point5) {
      this.point5 = point5;
      return this;
    }

    /**
     * Each call makes a new instance and leaves the source untouched, so one builder can produce
     * several variants.
     */
    public AssistanceLevel build() {
      return new AssistanceLevel(this);
    }
  }
}
