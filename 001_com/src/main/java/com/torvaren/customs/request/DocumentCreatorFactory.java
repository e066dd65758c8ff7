/*
 * Picks a document creator from a numeric type code. getCreator compares the code with a fixed
 * list of values and returns a new instance of the matching AbstractDocumentCreator subclass, so
 * no two calls share a creator. A null code, or any code not in the list, falls through to
 * DefaultDocumentCreator, so the method never returns null.
 */
package com.torvaren.customs.request;

import com.torvaren.customs.request.documents.creators.AbortNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.AbstractDocumentCreator;
import com.torvaren.customs.request.documents.creators.AcceptanceNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.CancellationNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.DefaultDocumentCreator;
import com.torvaren.customs.request.documents.creators.DocPaymentExressCreator;
import com.torvaren.customs.request.documents.creators.DocumentCorrectionNoticeCreator;
import com.torvaren.customs.request.documents.creators.DocumentFailNoticeCreator;
import com.torvaren.customs.request.documents.creators.EpiErrorListNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.EpiPermissionNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.EpiReceivingNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.EpiRegistrationNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.EpiUinpNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.FaultNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.IntermediateSolutionDocumentCreator;
import com.torvaren.customs.request.documents.creators.MissingNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.NonEntryNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.PermissionNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.RefusalNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.RegistrationNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.RejectionNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.ReleaseCreator;
import com.torvaren.customs.request.documents.creators.RequirementCreator;
import com.torvaren.customs.request.documents.creators.RequirementNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.ReturnNoticeDocumentCreator;
import com.torvaren.customs.request.documents.creators.ReviewResultsNoticeDocumentCreator;

/**
 * Holds no state. Its only member is the static getCreator, so callers use it without creating an
 * instance.
 */
public class DocumentCreatorFactory {
    /**
     * The tests run top to bottom and the first equal value wins. Every listed value is distinct,
     * so the order of the tests never changes the result. To support another code, add a test
     * before the final return; until then that code gets the default creator. Example:
     * getCreator(8L) returns a PermissionNoticeDocumentCreator, while getCreator(4L) matches
     * nothing and returns a DefaultDocumentCreator.
     */
    public static AbstractDocumentCreator getCreator(Long lnType) {

        // Long.equals compares values, so any boxed Long holding 2 matches, whichever instance the
        // caller passes. Long.equals returns false for a null argument, so a null lnType passes
        // every test without throwing.
        if (new Long(2L).equals(lnType)) //Решение об отказе
            return new RejectionNoticeDocumentCreator();
        if (new Long(3L).equals(lnType)) //Уведомление о принятии
            return new AcceptanceNoticeDocumentCreator();
        if (new Long(5L).equals(lnType)) //Уведомление о регистрации
            return new RegistrationNoticeDocumentCreator();
        if (new Long(6L).equals(lnType))
            return new RequirementNoticeDocumentCreator();
        if (new Long(7L).equals(lnType)) //Решение об отказе
            return new RefusalNoticeDocumentCreator();
        if (new Long(8L).equals(lnType)) //Решение о выпуске
            return new PermissionNoticeDocumentCreator();
        if (new Long(9L).equals(lnType)) //Ошибка обработки
            return new FaultNoticeDocumentCreator();
        if (new Long(10L).equals(lnType)) //Недостающие документы
            return new MissingNoticeDocumentCreator();
        if (new Long(11L).equals(lnType)) //Уведомление об отсутствии
            return new NonEntryNoticeDocumentCreator();
        if (new Long(15L).equals(lnType))
            return new ReturnNoticeDocumentCreator();
        if (new Long(17L).equals(lnType)) //Уведомление о прекращении СВТ
            return new AbortNoticeDocumentCreator();
        if (new Long(20L).equals(lnType)) //Уведомление об аннулировании
            return new CancellationNoticeDocumentCreator();
        if (new Long(23L).equals(lnType)) //Промежуточное решение
            return new IntermediateSolutionDocumentCreator();
        // Codes 27 to 30 each map to their own creator. The values between 30 and 50, and between
        // 51 and 73, have no entry and get the default.
        if (new Long(27L).equals(lnType))
            return new ReviewResultsNoticeDocumentCreator();
        if (new Long(28L).equals(lnType))
            return new RequirementCreator();
        if (new Long(29L).equals(lnType))
            return new DocPaymentExressCreator();
        if (new Long(30L).equals(lnType))
            return new ReleaseCreator();
        if (new Long(50L).equals(lnType)) //Извещение о коррекции документов
            return new DocumentCorrectionNoticeCreator();
        if (new Long(51L).equals(lnType)) //Извещение об ошибке в документах
            return new DocumentFailNoticeCreator();
        if (new Long(73L).equals(lnType)) //Уведомление о поступлении декларации
            return new EpiUinpNoticeDocumentCreator();
        if (new Long(74L).equals(lnType)) //Уведомление, содержащее перечень ошибок
            return new EpiErrorListNoticeDocumentCreator();
        if (new Long(78L).equals(lnType)) //Уведомление о получении изменений к декларации
            return new EpiReceivingNoticeDocumentCreator();
        if (new Long(79L).equals(lnType))
            return new EpiRegistrationNoticeDocumentCreator();
        if (new Long(80L).equals(lnType)) //Извещение о выдаче разрешения/отказа в разрешении
            return new EpiPermissionNoticeDocumentCreator();
        
        // Reached for a null code and for every untested code, such as 1, 4, 12 to 14, 16, 18, 19
        // or anything above 80. It also returns a fresh instance on each call.
        return new DefaultDocumentCreator();
    }
}
