package io.selmelor.wovnapp.image;

import java.net.URL;

/**
 * One image to fetch, with the density to give its bitmap.
 */
class ImageRequest {

  ImageRequest(URL url, int density) {
    this.url = url;
    this.density = density;
  }

  int getDensity() {
    return density;
  }

  URL getUrl() {
    return url;
  }

  private int density;
  private URL url;

}
