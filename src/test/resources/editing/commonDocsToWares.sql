-- A DT declaration with two common documents and two wares with documents of their own
insert into Instance (id, type) values (707040001, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (707040001, 'COMMON-DOCS', '2001-01-01');
insert into DTPresentedDocument (id, declaration, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707040031, 707040001, 1, '04021', 'INV-1', '2024-01-10');
insert into DTPresentedDocument (id, declaration, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707040032, 707040001, 2, '01191', 'LIC-5', '2024-02-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex) values (707040011, 1120, 707040001, 1, 1);
insert into DTWare (id, type, declaration, wareIndex, sortIndex) values (707040012, 1120, 707040001, 2, 2);
insert into DTPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707040021, 707040011, 1, '03011', 'C-7', '2024-01-05');
insert into DTPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707040022, 707040012, 1, '02015', 'CMR-3', '2024-01-12');
