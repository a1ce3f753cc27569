/*
 * Holds one favorite display screen: its field names, layout, type and active flag. It is built
 * from the REST DisplayLayout, and BikeSettings serializes it with Gson into custom_screens under
 * the SerializedName keys.
 */
package com.bosch.ebike.app.nyon.sync.records;

import com.bosch.ebike.app.common.rest.dto.DisplayLayout;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FavoriteScreen {
  @SerializedName("fields")
  private final List<String> fields;
  @SerializedName("layout")
  private final String layout;
  @SerializedName("type")
  private final String type;
  /**
   * Kept as the int the DTO returns, with no conversion to a boolean.
   */
  @SerializedName("active")
  private final int active;

  public static FavoriteScreen fromResponse(final DisplayLayout dto) {
    return new FavoriteScreen(dto);
  }

  private FavoriteScreen(final DisplayLayout dto) {
    // A fresh list copies the DTO entries, so later changes to the DTO's list do not reach this
    // object; a null list becomes empty.
    fields = new ArrayList<>();
    if (dto.getFields() != null) {
      fields.addAll(dto.getFields());
    }
    layout = dto.getLayout();
    type = dto.getType();
    active = dto.getActive();
  }

  public List<String> getFields() {
    return fields;
  }

  public String getLayout() {
    return layout;
  }

  public String getType() {
    return type;
  }

  public int getActive() {
    return active;
  }
}
