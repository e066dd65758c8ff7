-- A DT declaration with a common invoice that both wares present, beside a document each
insert into Instance (id, type) values (707050001, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (707050001, 'DELETE-DOC', '2001-01-01');
insert into DTPresentedDocument (id, declaration, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707050031, 707050001, 1, '04021', 'INV-1', '2024-01-10');
insert into DTWare (id, type, declaration, wareIndex, sortIndex) values (707050011, 1120, 707050001, 1, 1);
insert into DTWare (id, type, declaration, wareIndex, sortIndex) values (707050012, 1120, 707050001, 2, 2);
insert into DTPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707050021, 707050011, 1, '04021', 'INV-1', '2024-01-10');
insert into DTPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707050022, 707050011, 2, '03011', 'C-7', '2024-01-05');
insert into DTPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707050023, 707050012, 1, '02015', 'CMR-3', '2024-01-12');
insert into DTPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707050024, 707050012, 2, '04021', 'INV-1', '2024-01-10');
