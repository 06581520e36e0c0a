/*
 * One slide: a title, empty by default, and its bullets.
 */
package com.priridor.files;

import java.util.ArrayList;
import java.util.List;

class Sld {

    String title = "";

    List<String> bullets = new ArrayList<>();
}
