-- The declarations the conversion tests convert, each with two wares (ids 818...)
-- a DT (into a TD)
insert into Instance (id, type) values (818010000, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate, declarantName) values (818010000, 'CONV-DT1', '2024-01-01', 'ACME');
insert into DTWare (id, type, wareIndex, sortIndex, description, declaration) values (818010001, 1120, 1, 1, 'Bolts', 818010000);
insert into DTWareDescription (id, sortIndex, description, ware) values (818010002, 1, ' (steel)', 818010001);
insert into DTWare (id, type, wareIndex, sortIndex, description, declaration) values (818010004, 1120, 2, 2, 'Nuts', 818010000);
-- a DT (into DTS-1, with a choice of wares)
insert into Instance (id, type) values (818020000, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate, declarantName) values (818020000, 'CONV-DCC', '2024-01-01', 'ACME');
insert into DTWare (id, type, wareIndex, sortIndex, description, declaration) values (818020001, 1120, 1, 1, 'Bolts', 818020000);
insert into DTWare (id, type, wareIndex, sortIndex, description, declaration) values (818020004, 1120, 2, 2, 'Nuts', 818020000);
-- a TD (into an EPI)
insert into Instance (id, type) values (818030000, 3510);
insert into TDDeclaration (id, outNumber, declarationDate, declarantName) values (818030000, 'CONV-TD', '2024-01-01', 'ACME');
insert into TDWare (id, type, wareIndex, sortIndex, description, nomenclatureCode, declaration) values (818030001, 3600, 1, 1, 'Bolts', '7318150000', 818030000);
insert into TDWare (id, type, wareIndex, sortIndex, description, nomenclatureCode, declaration) values (818030002, 3600, 2, 2, 'Nuts', '7318160000', 818030000);
-- an express-cargo correction, one waybill (into the express-cargo DT)
insert into Instance (id, type) values (818040000, 5006);
insert into ECDeclaration (id, outNumber, declarationDate) values (818040000, 'CONV-EC', '2024-01-01');
insert into ECIndividualWaybill (id, type, sortIndex, regNum, declaration) values (818040001, 5025, 1, 'WB-1', 818040000);
insert into ECWare (id, type, declaration, wareIndex, invoiceCost, individualWaybill) values (818040002, 5043, 818040000, 1, 10.0, 818040001);
insert into ECWare (id, type, declaration, wareIndex, invoiceCost, individualWaybill) values (818040003, 5043, 818040000, 2, 20.0, 818040001);
-- a DT (into an EAD, through the choice of its documents)
insert into Instance (id, type) values (818050000, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate, declarantName) values (818050000, 'CONV-EAD', '2024-01-01', 'ACME');
insert into DTWare (id, type, wareIndex, sortIndex, description, declaration) values (818050001, 1120, 1, 1, 'Bolts', 818050000);
insert into DTPresentedDocument (id, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate, ware) values (818050003, 1, '04021', 'INV-1', '2024-01-10', 818050001);
insert into DTWare (id, type, wareIndex, sortIndex, description, declaration) values (818050004, 1120, 2, 2, 'Nuts', 818050000);
insert into DTPresentedDocument (id, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate, ware) values (818050005, 2, '02015', 'CMR-3', '2024-01-12', 818050004);
-- a PD with two vehicles (into a recycling-fee DT, through the choice of vehicles)
insert into Instance (id, type) values (818060000, 5500);
insert into PDDeclaration (id, outNumber, declarationDate, declarantIdCardSurname, declarantIdCardName) values (818060000, 'CONV-PD', '2024-01-01', 'Ivanov', 'Ivan');
insert into PDTransportDetails (id, sortIndex, vin, modelName, engineVolumeQuanity, declaration) values (818060001, 1, 'VIN001', 'Golf', 1600.0, 818060000);
insert into PDTransportDetails (id, sortIndex, vin, modelName, engineVolumeQuanity, declaration) values (818060002, 2, 'VIN002', 'Polo', 1200.0, 818060000);
