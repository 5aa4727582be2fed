/*
 * Adds to SectionItem a setter for the SidebarGroup a pagebox renders.
 */
package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

public interface PageboxItem extends SectionItem {
    void setPagebox(SidebarGroup pagebox);
}
