package io.selmelor.wovnapp.image;

import java.net.URL;

/**
 * One image to fetch, with the size applied as the bitmap density.
 */
class ImageRequest {

  ImageRequest(URL url, int size) {
    this.url = url;
    this.size = size;
  }

  int getSize() {
    return size;
  }

  URL getUrl() {
    return url;
  }

  private int size;
  private URL url;

}
