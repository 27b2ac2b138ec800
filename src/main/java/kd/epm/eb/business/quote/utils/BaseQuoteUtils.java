/*
 * Sends a non-empty list of member quote records to the remote MemberQuoteService "save" operation
 * through the dispatch service, and skips null or empty lists.
 */
package kd.epm.eb.business.quote.utils;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

public class BaseQuoteUtils {

    protected void saveQuote(List<MemberQuoteDao> quotes) {
        if (quotes != null && quotes.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",
                    new Object[] { quotes });
        }
    }

}
