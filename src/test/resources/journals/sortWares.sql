-- A DT declaration with three wares in the order of their entry
insert into Instance (id, type) values (811030001, 1010);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (811030001, 'J-SORT', '2001-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811030011, 1110, 811030001, 1, 1, 'Bolts');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811030012, 1110, 811030001, 2, 2, 'Screws');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811030013, 1110, 811030001, 3, 3, 'Nuts');
