-- A DT declaration whose two wares present the same invoice and a document each
insert into Instance (id, type) values (707030001, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (707030001, 'DOCS-FROM-WARES', '2001-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex) values (707030011, 1120, 707030001, 1, 1);
insert into DTWare (id, type, declaration, wareIndex, sortIndex) values (707030012, 1120, 707030001, 2, 2);
insert into DTPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707030021, 707030011, 1, '04021', 'INV-1', '2024-01-10');
insert into DTPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707030022, 707030011, 2, '03011', 'C-7', '2024-01-05');
insert into DTPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707030023, 707030012, 1, '04021', 'INV-1', '2024-01-10');
insert into DTPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707030024, 707030012, 2, '02015', 'CMR-3', '2024-01-12');
