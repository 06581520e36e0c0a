/*
 * Holds one string and two string lists, each starting empty.
 */
package com.priridor.files;

import java.util.ArrayList;
import java.util.List;

class Sec { String h = ""; List<String> ps = new ArrayList<String>(); List<String> bs = new ArrayList<String>(); }
