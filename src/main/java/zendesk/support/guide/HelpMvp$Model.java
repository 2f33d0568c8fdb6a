/*
 * Declares asynchronous help-center queries whose results arrive through a ZendeskCallback rather
 * than as return values.
 */
package zendesk.support.guide;

import java.util.List;

import com.zendesk.service.ZendeskCallback;

import zendesk.support.ArticleItem;
import zendesk.support.HelpItem;
import zendesk.support.SectionItem;

public interface HelpMvp$Model {
    /**
     * Takes section ids, category ids and labels, and delivers general HelpItem results.
     */
    void getArticles(List<Long> sectionIds, List<Long> categoryIds, String[] labels, ZendeskCallback<List<HelpItem>> helpCallback);

    /**
     * Takes one SectionItem instead of id lists, and delivers ArticleItem results.
     */
    void getArticlesForSection(SectionItem sectionItem, String[] labels, ZendeskCallback<List<ArticleItem>> articlesCallback);
}
