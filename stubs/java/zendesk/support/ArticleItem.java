// Stand-in for the help-center SDK's ArticleItem: a declared type only.
package zendesk.support;

public class ArticleItem implements HelpItem {
}
