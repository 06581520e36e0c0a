/*
 * Holds one string, empty by default, and a growable string list.
 */
package com.priridor.files;

import java.util.ArrayList;
import java.util.List;

class Sld {

    String t = "";

    List<String> bs = new ArrayList<>();
}
