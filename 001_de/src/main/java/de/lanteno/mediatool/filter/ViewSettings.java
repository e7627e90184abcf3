package de.lanteno.mediatool.filter;

import javax.swing.SortOrder;

/**
 * Holder for view state with no checks: every setter stores its argument as given, null included.
 * A field that was never set reads as null, 0 or false. Nothing here ties sortKey and sortOrder
 * together.
 */
final class ViewSettings {
  private ViewMode viewMode;
  
  private String sortKey;
  private SortOrder sortOrder;
  private int thumbnailSize;
  
  private boolean showVideo;
  private boolean showAudio;
  private boolean showImages;
  
  private String timeFilterName;
  private String searchText;
  
  ViewMode getViewMode() {
    return viewMode;
  }
  
  void setViewMode(ViewMode viewMode) {
    this.viewMode = viewMode;
  }

  String getSortKey() {
    return sortKey;
  }

  void setSortKey(String sortKey) {
    this.sortKey = sortKey;
  }

  SortOrder getSortOrder() {
    return sortOrder;
  }

  void setSortOrder(SortOrder sortOrder) {
    this.sortOrder = sortOrder;
  }

  int getThumbnailSize() {
    return thumbnailSize;
  }

  void setThumbnailSize(int thumbnailSize) {
    this.thumbnailSize = thumbnailSize;
  }

  boolean isShowVideo() {
    return showVideo;
  }

  void setShowVideo(boolean showVideo) {
    this.showVideo = showVideo;
  }

  boolean isShowAudio() {
    return showAudio;
  }

  void setShowAudio(boolean showAudio) {
    this.showAudio = showAudio;
  }

  boolean isShowImages() {
    return showImages;
  }

  void setShowImages(boolean showImages) {
    this.showImages = showImages;
  }

  String getTimeFilterName() {
    return timeFilterName;
  }

  void setTimeFilterName(String timeFilterName) {
    this.timeFilterName = timeFilterName;
  }

  String getSearchText() {
    return searchText;
  }

  void setSearchText(String searchText) {
    this.searchText = searchText;
  }
}
