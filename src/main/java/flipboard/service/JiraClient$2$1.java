package flipboard.service;

import rx.functions.Action1;

/** The diagnostics of a filed issue could not be attached (the issue itself is filed). */
final class JiraClient$2$1 implements Action1<Throwable> {
    final JiraClient$2 this$0;
    final JiraClient.IssueResponse issueResponse;

    JiraClient$2$1(JiraClient$2 outer, JiraClient.IssueResponse issueResponse) {
        this.this$0 = outer;
        this.issueResponse = issueResponse;
    }

    @Override
    public void call(Throwable error) {
        JiraClient.log.warning("attachments of issue %s not uploaded: %s", issueResponse.key, error);
    }
}
