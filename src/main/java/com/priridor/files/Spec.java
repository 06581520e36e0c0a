/*
 * What one generated file holds: a title, a sheet name and an image description, the section,
 * table and slide lists (each starting empty) and an optional mind map.
 */
package com.priridor.files;

import java.util.ArrayList;
import java.util.List;

class Spec {

    String title = "";

    String sheet = "";

    String imagePrompt = "";

    List<Sec> secs = new ArrayList<>();

    List<String> headers = new ArrayList<>();

    List<List<String>> rows = new ArrayList<>();

    List<Sld> slides = new ArrayList<>();

    Ai.MindMap mm;
}
