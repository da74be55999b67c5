// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public class BookMeta extends ItemMeta {
    private String title, author;
    private List<String> pages = new ArrayList<String>();

    public String getTitle() { return title; }
    /**
     * Always accepts the title; Bukkit's book meta returns false for a title over its length
     * limit.
     */
    public boolean setTitle(String title) { this.title = title; return true; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public List<String> getPages() { return new ArrayList<String>(pages); }
    public void setPages(List<String> p) { pages = new ArrayList<String>(p); }
    public void addPage(String... p) { for (String s : p) pages.add(s); }
    public int getPageCount() { return pages.size(); }
    @Override
    public boolean isEmpty() { return super.isEmpty() && title == null && author == null && pages.isEmpty(); }
    @Override
    public BookMeta clone() { BookMeta c = (BookMeta) super.clone(); c.pages = new ArrayList<String>(pages); return c; }
    @Override
    public String toString() { return super.toString() + ", title=" + title + ", author=" + author + ", pages=" + pages; }
}
