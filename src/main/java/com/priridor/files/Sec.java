/*
 * One document section: a heading, empty by default, and its paragraphs and bullets.
 */
package com.priridor.files;

import java.util.ArrayList;
import java.util.List;

class Sec { String heading = ""; List<String> paragraphs = new ArrayList<String>(); List<String> bullets = new ArrayList<String>(); }
