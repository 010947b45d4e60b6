/*
 * Builds the slash-separated node paths used in diagnostics. Each path segment holds the child's
 * index, a fixed kind name and, when the block has one, its id. Both switches cover the block
 * kinds with no default, so each new kind needs a case in both.
 */
package io.ixlatra.appfuse.report.internal;

import io.ixlatra.appfuse.report.node.Block;
import io.ixlatra.appfuse.report.node.Figure;
import io.ixlatra.appfuse.report.node.Heading;
import io.ixlatra.appfuse.report.node.Image;
import io.ixlatra.appfuse.report.node.KeepTogether;
import io.ixlatra.appfuse.report.node.PageBreak;
import io.ixlatra.appfuse.report.node.Paragraph;
import io.ixlatra.appfuse.report.node.Section;
import io.ixlatra.appfuse.report.node.Spacer;
import io.ixlatra.appfuse.report.node.Table;

/** Builds diagnostic paths for child blocks. */
public final class Paths {

  private Paths() {
  }

  public static String child(String parent, int index, Block block) {
      String id = switch (block) {
          case Section s -> s.id();
          case Heading h -> h.id();
          case Paragraph p -> p.id();
          case Table t -> t.id();
          case Image i -> i.id();
          case Figure f -> f.id();
          case KeepTogether k -> k.id();
          // Page breaks and spacers have no id, so their segment shows only the kind.
          case PageBreak ignored -> null;
          case Spacer ignored -> null;
      };
    // For example, parent /body with index 0 and a Table whose id is sales gives
    // /body/0[table:sales]. A Spacer at index 3 gives /body/3[spacer].
    return parent + "/" + index + "[" + kind(block) + (id == null ? "" : ":" + id) + "]";
  }

  /**
   * The kind names are fixed lowercase labels, not the class names.
   */
  private static String kind(Block block) {
    return switch (block) {
      case Section ignored -> "section";
      case Heading ignored -> "heading";
      case Paragraph ignored -> "paragraph";
      case Table ignored -> "table";
      case Image ignored -> "image";
      case Figure ignored -> "figure";
      case KeepTogether ignored -> "keep-together";
      case PageBreak ignored -> "page-break";
      case Spacer ignored -> "spacer";
    };
  }
}
